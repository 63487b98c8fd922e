// Stand-in for the platform's storage module: client factory of the storage service.
package fr.belmerix.gind.storage.client;

import fr.belmerix.gind.storage.Storage;

public class StorageClient {

    public static Storage createClient(String address) {
        return new Storage() {
        };
    }
}
