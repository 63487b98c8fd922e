// Stand-in for the platform's commons-utils: base of a web service container publishing its services on StaticJettyServer.
package fr.belmerix.gind.commons.utils.ws;

import fr.belmerix.gind.commons.utils.net.IPUtil;

import java.util.*;

public abstract class SPIWebServicePrimitives {

    public static final boolean strictStandAloneMode = true;

    protected String host = "localhost";
    protected int port;
    protected int proxyPort = -1;
    protected IPUtil.TRANSPORT_PROTOCOL protocol = IPUtil.TRANSPORT_PROTOCOL.HTTP;
    protected Map<String, Object> context;
    private final Map<String, Object> implementations = new LinkedHashMap<>();
    private final List<String> addresses = new ArrayList<>();

    public abstract void onInit(Map<String, Object> context);

    public void start(Map<String, Object> context, boolean standAloneMode) throws Exception {
        this.context = context;
        host = context.get("host") == null ? "localhost" : context.get("host").toString();
        port = Integer.parseInt(String.valueOf(context.getOrDefault("port", "8080")).trim());
        onInit(context);
        StaticJettyServer.getInstance().start(host, port);
        for (Map.Entry<String, Object> impl : implementations.entrySet()) {
            StaticJettyServer.getInstance().publish("/" + impl.getKey(), impl.getValue());
            addresses.add(createAddress(protocol, host, port, proxyPort, "/" + impl.getKey()));
        }
    }

    public String createAddress(IPUtil.TRANSPORT_PROTOCOL protocol, String host, int port, int proxyPort, String path) {
        return IPUtil.createPrettyHost(host, port, protocol, proxyPort) + path;
    }

    public void registerWSImplementation(String name, Object implementation) {
        implementations.put(name, implementation);
    }

    public List<String> getAllAddresses() {
        return new ArrayList<>(addresses);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public IPUtil.TRANSPORT_PROTOCOL getProtocol() {
        return protocol;
    }

    public void stop() throws Exception {
        for (String name : implementations.keySet()) {
            StaticJettyServer.getInstance().unpublish("/" + name);
        }
        implementations.clear();
        addresses.clear();
        StaticJettyServer.getInstance().stop();
    }
}
