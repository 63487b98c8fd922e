/*
 * Hosts workflow processes as SOAP endpoints on top of the inherited web-service primitives.
 * onInit reads a context map and builds the storage and monitoring clients, the compiler-backed
 * engine, the repository, the deployer and command services, and a notification producer, then
 * subscribes consumers to the producer's topics. start then mounts one Jetty handler under the
 * base services address. addEndpoint registers each deployed process with that handler and in a
 * static URL-to-process map, and attaches sender and listener monitoring objects kept in static
 * maps keyed by service QName. The stop methods tear down every workflow endpoint and the mounted
 * handler.
 */
package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.event.producer.NotificationManagerImpl;
import fr.belmerix.gind.event.producer.ResourcesManager;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.monitoring.client.ProcessMonitoringClient;
import fr.belmerix.gind.monitoring.interceptor.SOAPListenerMonitoringThreadLocal;
import fr.belmerix.gind.monitoring.interceptor.SOAPSenderMonitoringThreadLocal;
import fr.belmerix.gind.repository.RepositoryManager;
import fr.belmerix.gind.schema10.SchemaOfSchemas;
import fr.belmerix.gind.servlet.soap.impl.servlet.SoapHandler;
import fr.belmerix.gind.storage.client.StorageClient;
import fr.belmerix.gind.we.deployer.GJaxbProperty;
import fr.belmerix.gind.workflow.engine.compiler.AbstractCompiler;
import fr.belmerix.gind.workflow.engine.expression.xpath.XPathExpressionEvaluator;
import fr.belmerix.gind.workflow.engine.message.binding.soap.SoapBindingInputMessageAdapter;
import fr.belmerix.gind.workflow.engine.message.binding.soap.SoapBindingOutputMessageAdapter;
import fr.belmerix.gind.workflow.engine.partners.ContainerPartnerEvaluator;
import fr.belmerix.gind.workflow.engine.services.command.CommandServicePortTypeImpl;
import fr.belmerix.gind.workflow.engine.services.deployer.DeploymentServicePortTypeImpl;
import fr.belmerix.gind.wsdl11.WSDLDefinitionsManager;
import fr.gind.emac.we.deployer.UndeployFault;

import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicSetType;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class WSContainer extends SPIWebServicePrimitives {

    static {
	// Runs once at class load and registers extra JAXB object factories with the shared JSON
	// context. Any failure becomes a RuntimeException, so the class fails to initialize and cannot
	// be used.
	try {
	    JSONJAXBContext.getInstance().addOtherObjectFactory(new Class<?>[] { gind.org.oasis_open.docs.wsn.t_1.ObjectFactory.class,
		    fr.belmerix.gind.modeler.genericmodel.ObjectFactory.class, fr.belmerix.gind.eventcommonsdata.ObjectFactory.class });
	} catch (Exception e) {
	    throw new RuntimeException(e);
	}
    }

    private final static Logger LOG = LoggerFactory.getLogger(WSContainer.class.getName());
    public static int TIMEOUT = 0;

    /**
     * Static, so every container in the JVM shares it. Each process QName maps to the last
     * listener created for it, and a later creation for the same QName replaces the earlier one.
     */
    private static Map<QName, SOAPListenerMonitoringThreadLocal> listenerMonitorings = new HashMap<QName, SOAPListenerMonitoringThreadLocal>();
    /**
     * Sender counterpart of listenerMonitorings, with the same static sharing and the same
     * last-write-wins rule.
     */
    private static Map<QName, SOAPSenderMonitoringThreadLocal> threadSenders = new HashMap<QName, SOAPSenderMonitoringThreadLocal>();

    private String serviceName = null;
    private String storageAddress = null;
    private Engine engine = null;
    private RepositoryManager repositoryManager = null;
    private DeploymentServicePortTypeImpl deployer = null;
    private CommandServicePortTypeImpl commander = null;
    private NotificationManagerImpl producer = null;
    private WSWorkflowJettyHandler wsJettyHandler = null;
    private StorageClient storageClient = null;
    private ProcessMonitoringClient processMonitoringClient = null;

    /**
     * Static registry of deployed workflow endpoints keyed by their full URL and shared by all
     * container instances. addEndpoint fills it, removeEndpoint and the stop methods empty it, and
     * hasEndpoint and getAllAddresses read it.
     */
    private static Map<URL, WSWorkflowProcess> endpointsWFMap = new HashMap<URL, WSWorkflowProcess>();

    public WSContainer() throws Exception {
	// init schema of schemas
	SchemaOfSchemas.getInstance();
    }
    
    public WSWorkflowJettyHandler getWsJettyHandler() {
        return wsJettyHandler;
    }
    
    public Map<URL, WSWorkflowProcess> getEndpointsWFMap() {
        return endpointsWFMap;
    }

    /**
     * Discovers the AbstractCompiler implementations registered through ServiceLoader on the
     * current thread's context class loader. reload clears the loader's provider cache before
     * iterating. Returns an empty list when none is registered.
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

    /**
     * Requires start to have run, because the Jetty handler is created there and getWsJettyHandler
     * returns null before that. The process's WSDL backs a SOAP handler registered under the
     * endpoint name. The URL from getAddress keys the receiver in endpointsWFMap, replacing any
     * entry for the same URL, and both the handler and the receiver get that URL before monitoring
     * is attached.
     */
    public URL addEndpoint(String endpointName, QName serviceQName, Process process, String outputVariable, List<GJaxbProperty> parameter) throws Exception {

	String address = getAddress(endpointName);
	
	LOG.debug("Adding endpoint to Workflow " + serviceQName + " (" + endpointName + ")");

	WSDLDefinitionsManager wsdlManager = new WSDLDefinitionsManager(new GJaxbTDefinitions[] { process.getWsdl() });

	// create the endpoint
	WSWorkflowProcess receiver = new WSWorkflowProcess(outputVariable, serviceQName, endpointName, this);

	SoapHandler sp = getWsJettyHandler().addSoapHandler(receiver, wsdlManager);
	URL endpointURL = new URL(address);
	endpointsWFMap.put(endpointURL, receiver);

	sp.setURL(endpointURL);
	receiver.setURL(endpointURL);

	createSenderAndListeners(serviceQName, receiver, endpointName);
	return endpointURL;
    }
    
    // initialize structure to monitor the process
    public void createSenderAndListeners(QName serviceQName,  WSWorkflowProcess receiver, String endpointName) throws Exception  {
	SOAPSenderMonitoringThreadLocal sender = createThreadSenderForProcess(serviceQName);
	SOAPListenerMonitoringThreadLocal listener = createThreadListenerForProcess(serviceQName);
	receiver.setSOAPSenderThreadLocal(sender);
	receiver.setSOAPListenerThreadLocal(listener);
	String address = getAddress(endpointName);
	URL endpointURL = new URL(address);
	receiver.setURL(endpointURL);
    }
    
    /**
     * A prettyHost containing a colon is taken to already hold a port. With endpoint Order, a
     * prettyHost of host:9000 yields host:9000/services/Order after the http scheme, while host
     * with port 8080 yields host:8080/services/Order. An empty endpoint name yields the base
     * address ending in /services/, which start and stop use for the Jetty servant.
     */
    public String getAddress(String endpointName) {
	// calculate the endpoint address
	String address = null;
	if (prettyHost != null && prettyHost.contains(":")) {
	    address = "http://" + prettyHost+ "/services/" + endpointName;
	} else {
	    address = "http://" + prettyHost+ ":" + port + "/services/" + endpointName;
	}
	return address;
    }
    
    /**
     * Rebuilds the URL the same way addEndpoint did, so the lookup only matches while prettyHost
     * and port are unchanged.
     */
    public boolean hasEndpoint(String endpointName) throws Exception {
	String address = getAddress(endpointName);
	URL endpointURL = new URL(address);
	return endpointsWFMap.get(endpointURL) != null;
    }
    
    public void removeEndpoint(String endpointName) throws Exception {
	String address = getAddress(endpointName);
	URL endpointURL = new URL(address);
	removeEndpoint(endpointURL);
    }
    
    /**
     * Drops the entry from endpointsWFMap and also the SOAP handler registered under the process's
     * endpoint name. An unknown URL changes nothing and only logs a warning.
     */
    public void removeEndpoint(URL endpointURL) throws Exception {
	WSWorkflowProcess handler=endpointsWFMap.remove(endpointURL);
	if (handler!=null) {
	    getWsJettyHandler().removeSoapHandler(handler.getEndpointName());
	}else {
	    LOG.warn("Impossible to find this endpoint in container: "+endpointURL);
	}
    }
    
    /**
     * Appends the URL of every registered workflow endpoint to the addresses reported by the
     * superclass.
     */
    public List<String> getAllAddresses() {
	List<String> res = super.getAllAddresses();
	for (URL url :endpointsWFMap.keySet()) {
	    res.add(url.toString());
	}
	return res;
    }

    /**
     * Requires a storage entry in the context. serviceName defaults to WFEngine, and repository is
     * optional. Any failure, including a missing storage address, surfaces to the caller as an
     * UncheckedException.
     */
    public void onInit(Map<String, Object> context) {

	try {
	    if (context.get("serviceName") == null) {
		context.put("serviceName", "WFEngine");
	    }
	    if (context.get("storage") == null) {
		throw new UncheckedException("storage address cannot be null");
	    } else {
		storageAddress = (String) context.get("storage");
		storageClient = new StorageClient(storageAddress);

	    }

	    processMonitoringClient = new ProcessMonitoringClient((String) context.get("monitoringServer"));

	    serviceName = (String) context.get("serviceName");
	    // Builds the engine here, which must come before setNotificationManager below, because
	    // engine stays null until then.
	    createCompilers(context);

	    repositoryManager = new RepositoryManager();
	    if (context.get("repository") != null) {
		repositoryManager.initialize((String) context.get("repository"));
	    }

	    deployer = new DeploymentServicePortTypeImpl(repositoryManager, this);
	    if (context.get("activate-deployer-web-service") != null) {
		// Boolean.valueOf yields true only for the text true in any letter case, so any other
		// value leaves the service unpublished; the command flag below follows the same rule.
		boolean activateDeployer = Boolean.valueOf(context.get("activate-deployer-web-service").toString());
		if (activateDeployer) {
		    registerWSImplementation("WFEngine_deployerService", deployer);
		}
	    }

	    commander = new CommandServicePortTypeImpl(this);
	    if (context.get("activate-command-web-service") != null) {
		boolean activateCommander = Boolean.valueOf(context.get("activate-command-web-service").toString());
		if (activateCommander) {
		    registerWSImplementation("WFEngine_commandService", commander);
		}
	    }

	    // The producer publishes a subscription service named after serviceName and stores through
	    // the storage address. It loads its topic set from DeployTopicSet.xml on the context class
	    // path and uses the deployer as its resource manager.
	    producer = new NotificationManagerImpl(createAddress(getPrettyHost(), port, serviceName + "_subscriptionService"), storageAddress,
		    serviceName + "_subscriptionService_" + getPrettyHost() + "_" + port, new HashMap<>(), XMLJAXBContext.getInstance()
			    .unmarshallDocument(Thread.currentThread().getContextClassLoader().getResource("DeployTopicSet.xml"), GJaxbTopicSetType.class), null,
		    new ResourcesManager[] { deployer });
	    registerWSImplementation(serviceName + "_subscriptionService", producer);
	    engine.setNotificationManager(producer);

	    // subscribe the space-separated consumers of each property whose key
	    // is the local name of a topic of the topic set
	    try {
		for (Map.Entry<String, Object> property : context.entrySet()) {

		    for (Object obj : producer.getTopicset().getAny()) {
			if (obj instanceof Element) {
			    Element elmt = (Element) obj;
			    QName topic = new QName(elmt.getNamespaceURI(), elmt.getLocalName(), elmt.getPrefix());
			    if (elmt.getLocalName().equals(property.getKey())) {
				// A matching property whose value is consumerA consumerB yields two subscriptions,
				// one per consumer, each created with an empty QName array.
				List<String> consumers = Arrays.asList(property.getValue().toString().split(" "));
				for (String consumer : consumers) {
				    LOG.debug("Subscribe " + consumer + " to topic " + topic);
				    producer.subscribe(WSNHelper.getInstance().createSubscription(consumer, topic, new QName[] {}));
				}
			    }
			}
		    }
		}
	    } catch (Exception e) {
		// Any failure while subscribing is reported under this storage message and then wrapped
		// again by the outer catch.
		throw new Exception("Impossible to connect to storage-service. Verify if it is started, Please.");
	    }

	} catch (Exception e) {
	    throw new UncheckedException(e);
	}
    }

    /**
     * Passes the discovered compilers and the context to a new Engine, replacing any previous one.
     */
    public void createCompilers(Map<String, Object> context) {
	List<AbstractCompiler> compilers = initCompilers();

	engine = new Engine(context, compilers.toArray(new AbstractCompiler[compilers.size()]));
    }

    @Override
    public void start() throws Exception {
	super.start();
	wsJettyHandler = new WSWorkflowJettyHandler(this);
	this.jettyServer.addServant(new URL(getAddress("")), wsJettyHandler);

    }

    @SuppressWarnings("unused")
    private AbstractCompiler createCompiler(Class<AbstractCompiler> clazz) throws Exception {
	Constructor<AbstractCompiler> constructor = (Constructor<AbstractCompiler>) clazz.getConstructors()[0];

	AbstractCompiler compiler = constructor.newInstance(new XPathExpressionEvaluator(), new ContainerPartnerEvaluator(), SoapBindingInputMessageAdapter.class,
		SoapBindingOutputMessageAdapter.class);
	return compiler;
    }

    /**
     * Ties the listener to the monitoring client and stores it under the process QName for the
     * static getListenerMonitoring lookup.
     */
    public SOAPListenerMonitoringThreadLocal createThreadListenerForProcess(QName processQname) {
	SOAPListenerMonitoringThreadLocal listener = new SOAPListenerMonitoringThreadLocal(this.processMonitoringClient, processQname);
	listenerMonitorings.put(processQname, listener);
	return listener;
    }

    /**
     * Ties the sender to the monitoring client and stores it under the process QName for
     * getThreadSender.
     */
    public SOAPSenderMonitoringThreadLocal createThreadSenderForProcess(QName processQname) {
	SOAPSenderMonitoringThreadLocal sender = new SOAPSenderMonitoringThreadLocal(this.processMonitoringClient, processQname);
	threadSenders.put(processQname, sender);
	return sender;
    }

    /**
     * Returns null for a QName that no endpoint has registered.
     */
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

    /**
     * Delegates to the deployer, so onInit must have run first.
     */
    public void undeployAll() throws UndeployFault {
	deployer.undeployAll();
    }

    /**
     * Same teardown as stop(): superclass shutdown, then the workflow endpoints, then the servant
     * that start mounted at the base address, when a Jetty server exists.
     */
    public void stop(Object implementation) throws Exception {
	super.stop(implementation);
	removeWorkflowEndpoints();
	if (this.jettyServer != null) {
	    this.jettyServer.removeServant(new URL(getAddress("")));
	}
    }

    public void stop() throws Exception {
	super.stop();
	removeWorkflowEndpoints();
	if (this.jettyServer != null) {
	    this.jettyServer.removeServant(new URL(getAddress("")));
	}
    }
    
    /**
     * Unregisters each workflow endpoint's SOAP handler by endpoint name before emptying the
     * shared map. Relies on start having created the handler.
     */
    private void removeWorkflowEndpoints() throws Exception {
	for (Map.Entry<URL, WSWorkflowProcess>  entry:endpointsWFMap.entrySet()) {
	    getWsJettyHandler().removeSoapHandler(entry.getValue().getEndpointName());
	}
	endpointsWFMap.clear();
    }
    
    public StorageClient getStorageClient() {
	return storageClient;
    }

    public ProcessMonitoringClient getProcessMonitoringClient() {
	return processMonitoringClient;
    }
}
