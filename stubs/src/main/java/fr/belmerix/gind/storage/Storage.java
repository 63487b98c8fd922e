// Stand-in for the platform's storage module: the storage service's client interface (nothing is called on it here).
package fr.belmerix.gind.storage;

public interface Storage {
}
