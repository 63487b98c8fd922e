// Stand-in for the platform's commons-utils: the JVM's one Jetty server, raw handlers by exact path, else CXF services.
package fr.belmerix.gind.commons.utils.ws;

import fr.belmerix.gind.servlet.soap.impl.servlet.SoapHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.server.*;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticJettyServer {

    private static final Logger LOG = LoggerFactory.getLogger(StaticJettyServer.class);
    private static final StaticJettyServer INSTANCE = new StaticJettyServer();

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, org.apache.cxf.endpoint.Server> services = new ConcurrentHashMap<>();
    private final Handlers handlersView = new Handlers();
    private Server server;
    private Bus bus;

    public static StaticJettyServer getInstance() {
        return INSTANCE;
    }

    /** Starts the server on host:port, unless it already runs. */
    public synchronized void start(String host, int port) throws Exception {
        if (server != null) {
            return;
        }
        bus = BusFactory.newInstance().createBus();
        CXFNonSpringServlet servlet = new CXFNonSpringServlet();
        servlet.setBus(bus);
        ServletContextHandler cxf = new ServletContextHandler("/");
        cxf.addServlet(new ServletHolder(servlet), "/*");
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(new Handler.Wrapper(cxf) {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                String path = Request.getPathInContext(request);
                Handler handler = handlers.get(path);
                if (handler != null) {
                    return handler.handle(request, response, callback);
                }
                if (services.containsKey(path)) {
                    return super.handle(request, response, callback);
                }
                Response.writeError(request, response, callback, 404);
                return true;
            }
        });
        server.start();
        LOG.info("Jetty server started on {}:{}", host, port);
    }

    public synchronized void publish(String path, Object implementor) {
        if (bus == null) {
            throw new IllegalStateException("StaticJettyServer is not started");
        }
        JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
        factory.setBus(bus);
        factory.setAddress(path);
        factory.setServiceBean(implementor);
        services.put(path, factory.create());
        LOG.debug("Service {} published at {}", implementor.getClass().getSimpleName(), path);
    }

    public synchronized void unpublish(String path) {
        org.apache.cxf.endpoint.Server service = services.remove(path);
        if (service != null) {
            service.destroy();
        }
    }

    public synchronized void addHandler(String path, Handler handler) throws Exception {
        handlers.put(path, handler);
        if (server != null && !handler.isStarted()) {
            handler.setServer(server);
            handler.start();
        }
    }

    public Handlers getHandlers() {
        return handlersView;
    }

    public class Handlers {

        /** Removes the entry of that handler, or of the SoapHandler whose receiver it is. */
        public void removeHandler(Handler handler) throws Exception {
            for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
                Handler h = entry.getValue();
                if (h == handler || (h instanceof SoapHandler soap && soap.getReceiver() == handler)) {
                    handlers.remove(entry.getKey());
                    h.stop();
                }
            }
        }
    }

    /** Stops the server and forgets its handlers and services: a new start on the same port works. */
    public synchronized void stop() throws Exception {
        for (String path : services.keySet()) {
            unpublish(path);
        }
        for (Handler handler : handlers.values()) {
            handler.stop();
        }
        handlers.clear();
        if (server != null) {
            server.stop();
            server = null;
            bus.shutdown(true);
            bus = null;
            LOG.info("Jetty server stopped");
        }
    }
}
