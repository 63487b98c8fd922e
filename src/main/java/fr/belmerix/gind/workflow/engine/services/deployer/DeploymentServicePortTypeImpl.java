/*
 * Deploys zipped process packages as web service endpoints and keeps track of them so they can be
 * queried and undeployed. A deploy stores the zip through the repository manager, validates it
 * with the deployer of the compiler chosen by the process file's extension, compiles it with the
 * engine and exposes it through the container. Each deployed resource is recorded in a
 * synchronized map keyed by service QName, which the get, list, property and undeploy operations
 * all read. Undeploy reverses the steps: endpoint, registry entry, map entry, then repository
 * files. An optional notifier found through ServiceLoader is told about deploys and undeploys and
 * handles subscriptions.
 */
package fr.belmerix.gind.workflow.engine.services.deployer;

import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.event.producer.ResourcesManager;
import fr.belmerix.gind.eventtype.ObjectFactory;
import fr.belmerix.gind.marshaller.AbstractManager;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.process.DeployFault;
import fr.belmerix.gind.process.DeploymentServicePortType;
import fr.belmerix.gind.process.GJaxbDeploy;
import fr.belmerix.gind.process.GJaxbDeployResponse;
import fr.belmerix.gind.process.GJaxbDeployResult;
import fr.belmerix.gind.process.GJaxbGetProcess;
import fr.belmerix.gind.process.GJaxbGetProcessResponse;
import fr.belmerix.gind.process.GJaxbListProcesses;
import fr.belmerix.gind.process.GJaxbListProcessesResponse;
import fr.belmerix.gind.process.GJaxbSubscribeOnDeploymentService;
import fr.belmerix.gind.process.GJaxbSubscribeOnDeploymentServiceResponse;
import fr.belmerix.gind.process.GJaxbUndeploy;
import fr.belmerix.gind.process.GJaxbUndeployResponse;
import fr.belmerix.gind.process.SubscribeOnDeploymentServiceFault;
import fr.belmerix.gind.process.UndeployFault;
import fr.belmerix.gind.workflow.engine.Engine;
import fr.belmerix.gind.workflow.engine.WorkflowContainer;
import fr.belmerix.gind.workflow.engine.compiler.AbstractCompiler;
import fr.belmerix.gind.workflow.engine.prio.deployer.RepositoryManager;
import fr.belmerix.gind.wsdl11.WSDLDefinitionsManager;
import fr.belmerix.gind.wsn.service.wsnproducer.InvalidResourcePropertyQNameFault;
import fr.belmerix.gind.wsn.service.wsnproducer.ResourceUnavailableFault;
import fr.belmerix.gind.wsn.service.wsnproducer.ResourceUnknownFault;

import gind.org.oasis_open.docs.wsrf.rp_2.GJaxbGetResourcePropertyResponse;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;

import jakarta.activation.DataHandler;
import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(portName = "DeploymentServiceSOAPport", serviceName = "DeploymentService", targetNamespace = "http://www.gind.belmerix.fr/process", wsdlLocation = "wsdl/Process.wsdl", endpointInterface = "fr.belmerix.gind.process.DeploymentServicePortType")
@BindingType(value = "http://schemas.xmlsoap.org/wsdl/soap/http")
public class DeploymentServicePortTypeImpl extends AbstractDeployer implements DeploymentServicePortType, ResourcesManager {

	
	private static final Logger LOG = LoggerFactory.getLogger(DeploymentServicePortTypeImpl.class.getName());

	/**
	 * Set by deploy only when the request names an engine, and shared by all resources, so every
	 * later conversion reports the last name given rather than one per resource.
	 */
	private String externalWorkflowEngineName = null;

	private RepositoryManager repositoryManager;

	private WorkflowContainer container;
	private Engine engine;

	private ObjectFactory eventFactory = new ObjectFactory();
	private SimpleDateFormat formatter = new SimpleDateFormat("YYYY-MM-dd HH:mm");
	/**
	 * Filled by deployResource and emptied by undeployResource; every query operation reads
	 * deployed processes from here.
	 */
	private Map<QName, Resource> results = Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * Stays null when no provider is registered; each notify method and
	 * subscribeOnDeploymentService checks it first.
	 */
	private AbstractNotifierDeployer notifierDeployer = null;
	
	/**
	 * Fields are assigned before the notifier is loaded because initNotifierDeployer reads the
	 * container's engine; construction fails if several notifier providers are found.
	 */
	public DeploymentServicePortTypeImpl(RepositoryManager repositoryManager, WorkflowContainer container) throws Exception {
		this.repositoryManager = repositoryManager;
		this.container = container;
		engine = container.getEngine();
		initNotifierDeployer();
	}
	
	private void initNotifierDeployer() throws Exception {
		// Discovers AbstractNotifierDeployer implementations registered as services on the
		// classpath.
		ServiceLoader<AbstractNotifierDeployer> notifiersLoader = ServiceLoader.load(AbstractNotifierDeployer.class);
		List<AbstractNotifierDeployer> notifiers = new ArrayList<>();
		notifiersLoader.reload();
		Iterator<AbstractNotifierDeployer> notifiersIterator = notifiersLoader.iterator();
		while (notifiersIterator.hasNext()) {
			AbstractNotifierDeployer notifier = notifiersIterator.next();
			notifiers.add(notifier);
		}
		// Zero providers leaves the notifier null, one provider is used, and two or more abort
		// construction.
		if(notifiers.size() > 1) {
			throw new Exception("Too much notifier deployers defined!!!");
		}else if(notifiers.size() == 1) {
			notifierDeployer = notifiers.get(0);
			notifierDeployer.setEngine(container.getEngine());
		}
	}

	@Override
	public GJaxbGetProcessResponse getProcess(GJaxbGetProcess parameters) {
		LOG.trace("Executing operation getProcess: processQName = {}", parameters.getProcessName());

		GJaxbGetProcessResponse response = new GJaxbGetProcessResponse();
		try {
			// A null name and a name that was never deployed both yield an empty response rather
			// than a fault.
			if (parameters.getProcessName() != null) {
				Resource result = results.get(parameters.getProcessName());
				if (result != null) {
					response.setRequest(convertResourceToGJaxbResource(result));
				}
			}
			return response;
		} catch (Throwable e) {
			throw e;
		}
	}

	
	@Override
	public GJaxbListProcessesResponse listProcesses(GJaxbListProcesses parameters) {
		LOG.trace("Executing operation listProcesses");

		GJaxbListProcessesResponse response = new GJaxbListProcessesResponse();
		try {
			for (Resource result : results.values()) {				
				// Stored names were normalised with toRegexFriendlyName at deploy time, so the
				// request names are normalised the same way before comparing.
				if (result.getCollaborationName().equals(RegExpHelper.toRegexFriendlyName(parameters.getCollaborationName())) && 
						result.getKnowledgeSpaceName().equals(RegExpHelper.toRegexFriendlyName(parameters.getKnowledgeSpaceName()))) {
					response.getResult().add(convertResourceToGJaxbResource(result));					
				}
			}
			
			return response;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public GJaxbUndeployResponse undeploy(GJaxbUndeploy parameters) throws UndeployFault {
		LOG.trace("Executing operation undeploy");
		try {
			// Notification happens only after removal succeeds; any failure in either step is
			// logged and returned as an UndeployFault.
			undeployResource(parameters.getRequest());
			
			notifyOnUnDeploy(parameters.getRequest(), parameters.getCollaborationName(), parameters.getKnowledgeSpaceName());
			
			return new GJaxbUndeployResponse();
		} catch (Exception ex) {
			LOG.error(ex.getMessage(), null, ex);
			throw new UndeployFault(ex.getMessage(), null, ex);
		}
	}

	@Override
	public GJaxbDeployResponse deploy(GJaxbDeploy parameters) throws DeployFault {
		LOG.trace("Executing operation deploy: name = {}", parameters.getName());
		
		try {
			DataHandler zip = parameters.getPackage().getZip();
			// The repository stores the uploaded zip and reports the process file and the
			// directory it was placed in.
			RepositoryManager.RepositoryResult repoResult = repositoryManager.addResource(engine.getExtensions(), parameters.getName(),zip); 
			
			Resource rsc = null;
			GJaxbDeployResult _return = null;
			
			// Validation is delegated to the deployer of the compiler matching the process file's
			// extension.
			rsc = validResource(repoResult.getProcessFile(),  
			repoResult.getMainDirectory());
			
			
			// A request without an engine name keeps whatever name an earlier deploy set.
			if (parameters.getWorkflowEngineName() != null) {
				externalWorkflowEngineName = parameters.getWorkflowEngineName();
			}
			
			_return = deployResource(rsc,parameters.getProperty(), parameters.getCollaborationName(), parameters.getKnowledgeSpaceName());
			
			notifyOnDeploy(_return, parameters.getCollaborationName(), parameters.getKnowledgeSpaceName());
			
			GJaxbDeployResponse response = new GJaxbDeployResponse();
			response.setResponse(_return);
			
			return response;
			
		} catch (Throwable ex) {
			LOG.error(ex.getMessage(), null, ex);
			// Any failure, including errors, is returned with the full stack trace as the fault
			// message.
			throw new DeployFault(ExceptionUtils.getStackTrace(ex), null, ex);
		}

	}

	/**
	 * Synchronized so deployments on this instance run one at a time from compilation through
	 * registration in the results map.
	 */
	private synchronized GJaxbDeployResult deployResource(Resource rsc, List<GJaxbProperty> parameter, String collaborationName, String knowledgeSpaceName) throws Exception {
		
		repositoryManager.undeleteResource(rsc.getMainDirectory());
		// The stored names are normalised, while engine.compile below receives the names exactly
		// as given.
		rsc.setCollaborationName(RegExpHelper.toRegexFriendlyName(collaborationName));
		rsc.setKnowledgeSpaceName(RegExpHelper.toRegexFriendlyName(knowledgeSpaceName));
		
		// Every file under the main directory except the process file is handed to the compiler as
		// a URL; a file whose URL cannot be formed is skipped without error.
		List<URL> otherFiles = new ArrayList<>();
		File[] files = FileUtil.getAllFiles(rsc.getMainDirectory());
		for (File pathname : files) {
			if (pathname != rsc.getProcessResource()) {
				try {
					otherFiles.add(pathname.toURI().toURL());
				} catch (MalformedURLException e) {
				}
			}
		}

		fr.belmerix.gind.workflow.engine.Process[] processes = engine.compile(
				rsc.getProcessResource().toURI().toURL(), 
				rsc.getWsdlResource().toURI().toURL(), 
				collaborationName,
				knowledgeSpaceName, 
				otherFiles.toArray(new URL[otherFiles.size()]));
		
		//TODO: manage several processes 
		if (processes.length > 1) {
			throw new Exception("Several processes not taken into account for the moment!!!");
		}
		fr.belmerix.gind.workflow.engine.Process process = processes[0];
		assert (process != null) : "No process found!!!";

		// Analyse WSDL
		WSDLDefinitionsManager manager = new WSDLDefinitionsManager(new GJaxbTDefinitions[]{process.getWsdl()});
		//TODO: manage several services
		QName serviceQName = new QName(manager.getServices()[0].findTargetNamespace(), manager.getServices()[0].getName());
		process.setName(serviceQName.getLocalPart());

		// Expose Endpoint
		String queryPath = "/process/endpoint/";
		// The endpoint name is the name of the first port of that first service.
		String endpointName = manager.getServices()[0].getPort().get(0).getName();
		// The container returns the externally visible URL, which is stored on the resource and
		// reported as the endpoint address.
		URL externalEndpointURL = container.addEndpoint(endpointName, serviceQName, process, findOutputVariable(rsc,manager,serviceQName), queryPath, parameter);

		// Local address of the exposed endpoint
		String internalAddress = IPUtil.createPrettyHost("localhost", container.getPort(), container.getProtocol(), -1) +  ((queryPath + endpointName).replace("//", "/"));
		rsc.setEndpointURL(externalEndpointURL);
		GJaxbDeployResult res = convertResourceToGJaxbResource(rsc);
		res.setInternalEndpointAddress(internalAddress);
		
		// The key comes from the resource's own service QName, the same key getProcess and
		// undeploy look up.
		results.put(res.getServiceQName(), rsc);
		LOG.info(rsc.getProcessResource() + " is successfully deployed with id: " + res.getServiceQName() + " and exposed at: " + res.getEndpointAddress());

		return res;
	}

	/**
	 * Needs the resource's endpoint URL and deployment date to be set, as they are for resources
	 * stored by deployResource; the instance id is the service QName's local part.
	 */
	private GJaxbDeployResult convertResourceToGJaxbResource(Resource rsc) {
		GJaxbDeployResult res = new GJaxbDeployResult();
		res.setServiceQName(rsc.getServiceQName());
		res.setProcessInstanceId(rsc.getServiceQName().getLocalPart());
		res.setEndpointAddress(rsc.getEndpointURL().toString());
		res.setEndpointName(rsc.getEndpointName());
		res.setProcessResourceUrl(rsc.getProcessResource().toString());
		res.setWorkflowEngineName(externalWorkflowEngineName);
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(rsc.getDeploymentDate());
		res.setDeploymentDate(DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(cal));
		return res;
	}

	/**
	 * Stops the endpoint first, then removes the compiled process from the engine registry by
	 * local name, drops the map entry and deletes the package directory from the repository.
	 */
	private void undeployResource(GJaxbDeployResult result) throws Exception {
		container.removeEndpoint(new URL(result.getEndpointAddress()));
		LOG.info("Endpoint " + result.getEndpointAddress() + " is correctly stopped");
		if (result.getServiceQName() != null) {
			engine.getRegistry().removeProcess(engine.getRegistry().findProcess(result.getServiceQName().getLocalPart()));
			LOG.info("Worflow " + result.getServiceQName() + " is desinstalled of workflow engine");
		}
		Resource res = results.remove(result.getServiceQName());
		repositoryManager.deleteResource(res.getMainDirectory().toString());
	}
	
	private void notifyOnDeploy(GJaxbDeployResult res, String collaborationName, String knowledgeSpaceName) throws Exception { 
		if (notifierDeployer != null) {
			notifierDeployer.notifyOnDeploy(res, collaborationName, knowledgeSpaceName);
		}
	}
	
	private void notifyOnUnDeploy(GJaxbDeployResult res, String collaborationName, String knowledgeSpaceName) throws Exception { 
		if (notifierDeployer != null) {
			notifierDeployer.notifyOnUnDeploy(res, collaborationName, knowledgeSpaceName);
		}
	}
	
	private void notifyOnUpdate(GJaxbDeployResult res, String collaborationName, String knowledgeSpaceName) throws Exception { 
		if (notifierDeployer != null) {
			notifierDeployer.notifyOnUpdate(res, collaborationName, knowledgeSpaceName);
		}
	}


	/**
	 * Returns null when no notifier is configured; notifier failures become a
	 * SubscribeOnDeploymentServiceFault.
	 */
	@Override
	public GJaxbSubscribeOnDeploymentServiceResponse subscribeOnDeploymentService(GJaxbSubscribeOnDeploymentService parameters) throws SubscribeOnDeploymentServiceFault {
		if (notifierDeployer != null) {
			try {				
				return notifierDeployer.subscribeOnDeploymentService(parameters, parameters.getCollaborationName(), parameters.getKnowledgeSpaceName());			
			} catch(Exception e) {
				throw new SubscribeOnDeploymentServiceFault(e.getMessage(), null, e);
			}
		}
		return null;
	}

	@Override
	public void undeployAll() throws UndeployFault {
		// Iterates over a copy because each undeploy removes its entry from results; the first
		// failure stops the loop and propagates.
		Iterator<Resource> it = new ArrayList<>(results.values())
				.iterator();
		while (it.hasNext()) {
			Resource resource = it.next();
			GJaxbUndeploy request = new GJaxbUndeploy();
			// Only the deploy result is set, so the undeploy notification receives null
			// collaboration and knowledge space names.
			request.setRequest(convertResourceToGJaxbResource(resource));
			undeploy(request);
		}
	}

	@Override
	public GJaxbGetResourcePropertyResponse getSpecificResourceProperty(QName serviceQName) throws ResourceUnavailableFault, ResourceUnknownFault, InvalidResourcePropertyQNameFault {
		try {
			for (Resource result : results.values()) {
				
				if (result.getServiceQName().equals(serviceQName)) {
					GJaxbGetResourcePropertyResponse response = new GJaxbGetResourcePropertyResponse();	
					org.w3c.dom.Document bpmn = DOMUtil.getInstance().parse(result.getProcessResource());
					if (bpmn != null) {
						response.getAny().add(bpmn.getDocumentElement());
					} else {
						throw new Exception("Impossible to find bpmn file corresponding to service: " + serviceQName);
					}
					return response;
				}
			}
		} catch (Exception e) {
			throw new ResourceUnknownFault(e.getMessage(), null, e);
		}
		return null;
	}


	@Override
	public String getExtension() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Resource validResource(File processResource, File mainDirectory) throws Exception {
		AbstractCompiler compiler = engine.findCompiler(FileUtil.getExtension(processResource.toString()));
		return compiler.getDeployer().validResource(processResource, mainDirectory);
	}

	@Override
	public String findOutputVariable(Resource rsc, AbstractManager<?> manager, QName serviceQName) {
		AbstractCompiler compiler = engine.findCompiler(FileUtil.getExtension(rsc.getProcessResource().toString()));
		return compiler.getDeployer().findOutputVariable(rsc,manager,serviceQName);
	}

}
