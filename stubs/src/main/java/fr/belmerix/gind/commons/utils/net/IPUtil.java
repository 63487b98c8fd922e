// Stand-in for the platform's commons-utils: builds the base address of a host.
package fr.belmerix.gind.commons.utils.net;

public class IPUtil {

    public enum TRANSPORT_PROTOCOL { HTTP }

    public static String createPrettyHost(String host, int port, TRANSPORT_PROTOCOL protocol, int proxyPort) {
        return protocol.name().toLowerCase() + "://" + host + ":" + (proxyPort > 0 ? proxyPort : port);
    }
}
