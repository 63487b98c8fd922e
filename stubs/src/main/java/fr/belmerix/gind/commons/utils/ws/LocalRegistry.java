// Stand-in for the platform's commons-utils: registry of the web service containers of this JVM.
package fr.belmerix.gind.commons.utils.ws;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalRegistry {

    private static final LocalRegistry INSTANCE = new LocalRegistry();
    private final List<SPIWebServicePrimitives> webServices = new CopyOnWriteArrayList<>();

    public static LocalRegistry getInstance() {
        return INSTANCE;
    }

    public void addWebService(SPIWebServicePrimitives webService) {
        webServices.add(webService);
    }
}
