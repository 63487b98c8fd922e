/*
 * Hosts a workflow engine as a set of SOAP web services. onInit reads the shared context map,
 * opens a storage client and builds the Engine from compilers found through ServiceLoader. It then
 * registers the deployment, command and notification-producer services and subscribes the
 * consumers listed in the context to the producer's topics. addEndpoint mounts one SoapHandler per
 * deployed process on the shared Jetty server and records it in endpointsWFMap, which endpoint
 * lookup, removal, address listing, undeployAll and stop all read. Monitoring sender and listener
 * objects are kept in static maps keyed by process QName, so every container instance in the JVM
 * sees the same entries.
 */
package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.commons.utils.ws.StaticJettyServer;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.event.producer.NotificationManagerImpl;
import fr.belmerix.gind.event.producer.ResourcesManager;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.monitoring.client.ProcessMonitoringClient;
import fr.belmerix.gind.monitoring.interceptor.SOAPListenerMonitoringThreadLocal;
import fr.belmerix.gind.monitoring.interceptor.SOAPSenderMonitoringThreadLocal;
import fr.belmerix.gind.processmonitoring.ProcessMonitoringItf;
import fr.belmerix.gind.schema10.SchemaOfSchemas;
import fr.belmerix.gind.servlet.soap.impl.servlet.SoapHandler;
import fr.belmerix.gind.storage.Storage;
import fr.belmerix.gind.storage.client.StorageClient;
import fr.belmerix.gind.workflow.engine.compiler.AbstractCompiler;
import fr.belmerix.gind.workflow.engine.prio.deployer.RepositoryManager;
import fr.belmerix.gind.workflow.engine.services.command.CommandServicePortTypeImpl;
import fr.belmerix.gind.workflow.engine.services.deployer.DeploymentServicePortTypeImpl;
import fr.belmerix.gind.wsdl11.WSDLDefinitionsManager;

import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicSetType;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class WorkflowContainer extends SPIWebServicePrimitives {
    private static final Logger LOG = LoggerFactory.getLogger(WorkflowContainer.class.getName());

    public static int                               TIMEOUT            = 0;

    /**
     * Static, so entries outlive any single container; creating a sender or listener for a QName
     * already present replaces the earlier one.
     */
    private static Map<QName, SOAPListenerMonitoringThreadLocal> listenerMonitorings = new HashMap<QName, SOAPListenerMonitoringThreadLocal>();
    private static Map<QName, SOAPSenderMonitoringThreadLocal>   threadSenders       = new HashMap<QName, SOAPSenderMonitoringThreadLocal>();

    private String                                  serviceName        = null;
    private String                                  storageAddress     = null;
    private Engine                                  engine             = null;
    private RepositoryManager                       repositoryManager  = null;
    private DeploymentServicePortTypeImpl           deployer           = null;
    private CommandServicePortTypeImpl              commander          = null;
    private NotificationManagerImpl                 producer           = null;
    private Storage                                 storageClient      = null;
    private ProcessMonitoringItf                    processMonitoringClient     = null;
    /**
     * Keyed by each endpoint's external URL; the synchronized wrapper covers individual calls such
     * as put, get and remove.
     */
    private Map<URL, WSWorkflowProcess>             endpointsWFMap     = Collections.synchronizedMap(new HashMap<URL, WSWorkflowProcess>());

    public WorkflowContainer() throws Exception {
        SchemaOfSchemas.getInstance(); // To initialize schema of schemas
    }

    @SuppressWarnings("unchecked")
    public synchronized void onInit(Map<String, Object> context) {
        try {
            // Default service name of this server
            if (context.get("serviceName") == null) {
                // Written back into the caller's map, so the Engine built from this same map by
                // createCompilers and later readers of getContext see the default too.
                context.put("serviceName", "WorkflowEngine");
            }
            if (context.get("storage") == null) {
                throw new UncheckedException("storage address cannot be null");
            }
            storageAddress = (String) context.get("storage");
            storageClient = StorageClient.createClient(storageAddress);

            this.serviceName = (String) context.get("serviceName");

            // Must run before engine.setNotificationManager below, because the engine field is
            // only assigned inside createCompilers.
            createCompilers(context);

            this.repositoryManager = new RepositoryManager();
            // The repository location is optional; without it the manager is created but never
            // initialized.
            if (context.get("repository") != null) {
                this.repositoryManager.initialize((String) context.get("repository"));
            }
            this.deployer = new DeploymentServicePortTypeImpl(repositoryManager, this);
            registerWSImplementation(serviceName + "_deployerService", deployer);

            this.commander = new CommandServicePortTypeImpl(this);
            registerWSImplementation(serviceName + "_commandService", commander);

            // The producer listens at this host and port under serviceName + "Subscriber". Its
            // name is that text plus the host with dots turned into underscores, then passed
            // through RegExpHelper.toRegexFriendlyName. Its topics come from DeployTopicSet.xml on
            // the context class loader, and the deployer is its only resources manager.
            this.producer = new NotificationManagerImpl(createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, getHost(), getPort(), proxyPort, serviceName + "Subscriber"),
                    storageAddress, (serviceName + "Subscriber_" + RegExpHelper.toRegexFriendlyName(getHost().replace(".", "_"))), new HashMap<>(),
                    XMLJAXBContext.getInstance().unmarshallDocument(
                            (Thread.currentThread().getContextClassLoader().getResource("DeployTopicSet.xml")), GJaxbTopicSetType.class), null,
                    new ResourcesManager[] { deployer });
            registerWSImplementation(serviceName + "Subscriber", producer);

            engine.setNotificationManager(producer);

            try {
                for (Map.Entry<String, Object> property : context.entrySet()) {
                    for (Object obj : producer.getTopicset().getAny()) {
                        if (obj instanceof Element) {
                            Element elmt = (Element) obj;
                            QName topic = new QName(elmt.getNamespaceURI(), elmt.getLocalName(), elmt.getPrefix());
                            if (elmt.getLocalName().equals(property.getKey())) {
                                List<String> consumers = Arrays.asList(property.getValue().toString().split(" "));
                                for (String consumer : consumers) {
                                    LOG.trace("Subscribe {} to topic {}", consumer, topic);
                                    producer.subscribe(WSNHelper.getInstance().createSubscription(consumer, topic, new QName[0]));
                                }
                            }
                        }
                    }

                }
                // Registration in the local registry happens only after every subscription has
                // succeeded.
                LocalRegistry.getInstance().addWebService(this);
            } catch (Exception e) {
                // Any failure during subscription or registration surfaces with this storage
                // message, and the outer catch then wraps it again.
                throw new Exception("Impossible to connect to storage-service. Verify if it is started, Please.");
            }
        } catch (Exception e) {
            throw new UncheckedException(e);
        }
    }

    /**
     * Created lazily from the inherited context. It stays null when no "monitoring-server" entry
     * exists, and that null is handed on to every sender and listener built afterwards.
     */
    public ProcessMonitoringItf getProcessMonitoringClient() throws Exception {
        if (processMonitoringClient == null) {
            if (context.get("monitoring-server") != null) {
                processMonitoringClient = ProcessMonitoringClient.createClient((String) context.get("monitoring-server"));
            }
        }
        return processMonitoringClient;
    }
    
    public Map<URL, WSWorkflowProcess> getEndpointsWFMap() {
        return endpointsWFMap;
    }

    /**
     * reload clears any cached providers, so each call instantiates fresh compilers; the list is
     * empty when no provider is declared.
     */
    private List<AbstractCompiler> initCompilers() {
        List<AbstractCompiler> compilers = new ArrayList<AbstractCompiler>();
        ServiceLoader<AbstractCompiler> compilersLoader = ServiceLoader.load(AbstractCompiler.class);
        compilersLoader.reload();
        Iterator<AbstractCompiler> compilersIterator = compilersLoader.iterator();
        while (compilersIterator.hasNext()) {
            AbstractCompiler compiler = compilersIterator.next();
            compilers.add(compiler);
        }
        return compilers;
    }

    public Engine getEngine() {
        return engine;
    }

    public void setEngine(Engine engine) {
        this.engine = engine;
    }

    public URL addEndpoint(String endpointName, QName serviceQName, Process process, String outputVariable, String queryPath,
            List<GJaxbProperty> parameter) throws Exception {
        // The endpoint path is queryPath + endpointName with "//" collapsed, e.g. "/services/" +
        // "/p1" gives "/services//p1" and then "/services/p1".
        String externalAddress = IPUtil.createPrettyHost(host, port, protocol, -1) + (queryPath + endpointName).replace("//", "/");

        LOG.trace("Adding endpoint to Workflow {} ({})", serviceQName, endpointName);

        // The WSDL manager is built from this process's WSDL alone, so the handler only knows that
        // process's operations.
        WSDLDefinitionsManager wsdlManager = new WSDLDefinitionsManager(new GJaxbTDefinitions[] { process.getWsdl() });
        WSWorkflowProcess receiver = new WSWorkflowProcess(outputVariable, serviceQName, endpointName, this);
        SoapHandler sp = new SoapHandler(receiver, receiver.getServiceQName(), receiver.getEndpointName(), wsdlManager);
        URL endpointURL = new URL(externalAddress);
        sp.setURL(endpointURL);
        // The handler is mounted on the shared Jetty server at the path part of the external URL.
        StaticJettyServer.getInstance().addHandler(sp.getURL().getPath(), sp);

        endpointsWFMap.put(endpointURL, receiver);

        // createSenderAndListeners then resets the receiver's URL to getAddress(endpointName), so
        // the receiver ends with that address while the map key stays the external one.
        receiver.setURL(endpointURL);
        createSenderAndListeners(serviceQName, receiver, endpointName);

        return endpointURL;
    }

    /**
     * Also stores the new sender and listener in the static maps, replacing any existing ones for
     * this service QName.
     */
    public void createSenderAndListeners(QName serviceQName, WSWorkflowProcess receiver, String endpointName) throws Exception {
        SOAPSenderMonitoringThreadLocal sender = createThreadSenderForProcess(serviceQName);
        SOAPListenerMonitoringThreadLocal listener = createThreadListenerForProcess(serviceQName);
        receiver.setSOAPSenderThreadLocal(sender);
        receiver.setSOAPListenerThreadLocal(listener);
        receiver.setURL(new URL(getAddress(endpointName)));
    }

    public String getAddress(String endpointName) {
        return createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, host, port, proxyPort, "/services/" + endpointName);
    }

    private URL findEndpointURL(String endpointName) {
        // Matches any URL whose path ends with "/" + name, so "p1" matches ".../services/p1" but
        // not ".../services/xp1"; if several match, any one is returned, and null if none.
        return endpointsWFMap.keySet().stream().filter(url -> url.getPath().endsWith("/" + endpointName)).findAny().orElse(null);
    }

    public boolean hasEndpoint(String endpointName) throws Exception {
        // With no match the lookup key is null; the map then holds no entry for it, so the result
        // is false.
        return endpointsWFMap.get(findEndpointURL(endpointName)) != null;
    }

    public void removeEndpoint(String endpointName) throws Exception {
        // An unknown name passes null through, which only logs the warning below.
        removeEndpoint(findEndpointURL(endpointName));
    }

    public void removeEndpoint(URL endpointURL) throws Exception {       
        WSWorkflowProcess handler = endpointsWFMap.remove(endpointURL);
        if (handler != null) {
           StaticJettyServer.getInstance().getHandlers().removeHandler(handler);
        } else {
            LOG.warn("Impossible to find this endpoint in container: " + endpointURL);
        }
    }

    @Override
    public List<String> getAllAddresses() {
        // Adds every workflow endpoint URL to the addresses reported by the base class.
        List<String> res = super.getAllAddresses();
        for (URL url : endpointsWFMap.keySet()) {
            res.add(url.toString());
        }
        return res;
    }

    public void createCompilers(Map<String, Object> context) throws Exception {
        List<AbstractCompiler> compilers = initCompilers();
        // Each call replaces the engine, discarding the one built before.
        this.engine = new Engine(context, compilers.toArray(new AbstractCompiler[compilers.size()]));
    }

    public SOAPListenerMonitoringThreadLocal createThreadListenerForProcess(QName processQname) throws Exception {
        SOAPListenerMonitoringThreadLocal listener = new SOAPListenerMonitoringThreadLocal(getProcessMonitoringClient(), processQname);
        listenerMonitorings.put(processQname, listener);
        return listener;
    }

    public SOAPSenderMonitoringThreadLocal createThreadSenderForProcess(QName processQname) throws Exception {
        SOAPSenderMonitoringThreadLocal sender = new SOAPSenderMonitoringThreadLocal(getProcessMonitoringClient(), processQname);
        threadSenders.put(processQname, sender);
        return sender;
    }

    public static SOAPListenerMonitoringThreadLocal getListenerMonitoring(QName processQName) {
        return listenerMonitorings.get(processQName);
    }

    public static SOAPSenderMonitoringThreadLocal getThreadSender(QName processQName) {
        return threadSenders.get(processQName);
    }

    public RepositoryManager getRepositoryManager() {
        return repositoryManager;
    }

    public DeploymentServicePortTypeImpl getDeployer() {
        return deployer;
    }

    public CommandServicePortTypeImpl getCommander() {
        return commander;
    }

    public String getStorageAddress() {
        return storageAddress;
    }

    public void undeployAll() throws Exception {
        // Endpoints are unmounted and forgotten before the deployer undeploys its processes.
        removeWorkflowEndpoints();
        this.deployer.undeployAll();
    }

    @Override
    public void stop() throws Exception {
        // Workflow endpoints are unmounted from the shared Jetty server before the base class
        // stops its own services.
        removeWorkflowEndpoints();
        super.stop();       
    }
    
    private void removeWorkflowEndpoints() throws Exception {
        for (Map.Entry<URL, WSWorkflowProcess> entry : endpointsWFMap.entrySet()) {
            StaticJettyServer.getInstance().getHandlers().removeHandler(entry.getValue());            
        }
        // Cleared only after every handler has been removed from the server.
        endpointsWFMap.clear();
    }

    public Storage getStorageClient() {
        return storageClient;
    }

    public Map<String, Object> getContext() {
        return context;
    }

}
