/*
 * Exposes a workflow process as a SOAP endpoint. accept takes the SOAP payload and checks the root
 * element's local name to choose a synchronous or an asynchronous run, then writes the marshalled
 * answer or a SOAP fault into the caller's response document. Both run paths take the timeout from
 * the container context, fill the shared context map with endpoint data and handlers, build a
 * Message and hand it to the container's engine. The engine returns an Execution that run blocks
 * on. The sync path returns the process response; the async path runs the same steps on a worker
 * thread, posts the result to each callback address and returns only the instance id. When the
 * SOAP header turns monitoring on, an instance record is added and later updated through the
 * container's process monitoring client, on a single-thread executor that keeps those calls in
 * order.
 */
package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.commons.utils.list.ListUtil;
import fr.belmerix.gind.commons.utils.map.MapHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.commons.utils.xml.XMLGregorianCalendarHelper;
import fr.belmerix.gind.eventcommonsdata.GJaxbInstanceInfo;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.monitoring.interceptor.SOAPListenerMonitoringThreadLocal;
import fr.belmerix.gind.monitoring.interceptor.SOAPSenderMonitoringThreadLocal;
import fr.belmerix.gind.process.instance.GJaxbExecType;
import fr.belmerix.gind.process.instance.GJaxbRunASync;
import fr.belmerix.gind.process.instance.GJaxbRunASyncResponse;
import fr.belmerix.gind.process.instance.GJaxbRunSync;
import fr.belmerix.gind.process.instance.GJaxbRunSyncResponse;
import fr.belmerix.gind.process.instance.GJaxbSendASyncResponse;
import fr.belmerix.gind.process.instance.ProcessInstanceASyncCallBack;
import fr.belmerix.gind.processmonitoring.data.GJaxbAddProcessInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstanceResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateProcessInstance;
import fr.belmerix.gind.servlet.soap.impl.servlet.SoapReceiver;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHandler;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.workflow.engine.handlers.MonitoringInitializationHandler;
import fr.belmerix.gind.workflow.engine.handlers.MonitoringTerminaisonHandler;
import fr.belmerix.gind.workflow.engine.logger.WFLogger;
import fr.belmerix.gind.workflow.engine.message.Message;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.w3c.dom.Document;

/**
 * Serves SOAP calls for one service QName and endpoint name. endpointURL, sender and listener are
 * set after construction through setters, and every call copies them into its own context map.
 */
public class WSWorkflowProcess extends Handler.Abstract implements SoapReceiver {

// ------------------------------ FIELDS ------------------------------

	private static final Logger LOG = LoggerFactory.getLogger(WSWorkflowProcess.class.getName());

	/**
	 * Milliseconds: run compares this value with the difference of two currentTimeMillis readings,
	 * so 6000000 is 100 minutes.
	 */
	private final static int DEFAULT_TIMEOUT_EXECUTION_PROCESS = 6000000;
	/**
	 * Overwritten by setWorkflowTimeout on each acceptSync or acceptASync call when the container
	 * context has timeout-execution-process; when the key is absent, it keeps whatever value it
	 * last held.
	 */
	public int timeoutExecutionProcess = DEFAULT_TIMEOUT_EXECUTION_PROCESS;

	private QName serviceQName = null;
	private String endpointName = null;
	/**
	 * Null until setURL is called; createInputMessage and initializeContext pass on whatever value
	 * it holds at call time.
	 */
	private URL endpointURL = null;

	private WorkflowContainer container = null;

	private String outputVariable = null;

	/**
	 * Both stay null until their setters run; listener is wrapped by the two monitoring handlers
	 * that initializeContext creates for each call.
	 */
	private SOAPSenderMonitoringThreadLocal sender = null;
	private SOAPListenerMonitoringThreadLocal listener = null;

	// --------------------------- CONSTRUCTORS ---------------------------

	public WSWorkflowProcess(String outputVariable, QName serviceQName, String endpointName, WorkflowContainer container) {
		this.serviceQName = serviceQName;
		this.endpointName = endpointName;
		this.container = container;
		this.outputVariable = outputVariable;
	}

	// --------------------- GETTER / SETTER METHODS ---------------------

	public QName getServiceQName() {
		return serviceQName;
	}

	public String getEndpointName() {
		return endpointName;
	}

	// --------------------- Interface SoapReceiver ---------------------

	@Override
	public synchronized void accept(Document soapRequest, Map<String, Object> context, Document soapResponse) {
		Execution execution = null;
		// Created per call and stored in the context so that acceptSync queues its RUNNING add on
		// it; being single-threaded, it runs the add before the update queued in finally.
		ExecutorService serviceInstance = Executors.newSingleThreadExecutor();
		// Shared with acceptSync under instanceInfo, so the times and status that acceptSync sets
		// are the ones the finally block sends.
		GJaxbInstanceInfo instance = new GJaxbInstanceInfo();
		// Monitoring is on only when the activateMonitoring header parses as true; Boolean.valueOf
		// ignores case, so "TRUE" also counts.
		boolean monitoring = getMonitoring((SOAPHeader) context.get("soapHeader"));
		context.put("instanceInfo", instance);
		context.put("serviceInstance", serviceInstance);
		try {
			// Reading the request
			Document payload = SOAPHandler.extractPayload(soapRequest, false);

			// Run in Message
			Message inputMessage = createInputMessage(context, payload);

			// A root local name equal to runsync in any case goes to acceptSync; every other root
			// is unmarshalled as GJaxbRunASync.
			if (inputMessage.getPayload().getDocumentElement().getLocalName().toLowerCase().equals("runsync")) {
				GJaxbRunSync runRequest = XMLJAXBContext.getInstance().unmarshallDocument(inputMessage.getPayload(), GJaxbRunSync.class);
				GJaxbRunSyncResponse runResponse = acceptSync(runRequest, context);
				Document syncResponseDoc = XMLJAXBContext.getInstance().marshallAnyElement(runResponse);
				Document soapSyncResponse = SOAPSender.createSOAPMessageRequest(syncResponseDoc, null);
				// The envelope belongs to another document, so its root is cloned and adopted
				// before it is appended to the caller's response document.
				soapResponse.appendChild(soapResponse.adoptNode(soapSyncResponse.getDocumentElement().cloneNode(true)));
			} else {
				GJaxbRunASync runASyncRequest = XMLJAXBContext.getInstance().unmarshallDocument(inputMessage.getPayload(), GJaxbRunASync.class);
				GJaxbRunASyncResponse runASyncResponse = acceptASync(runASyncRequest, context);
				Document aSyncResponseDoc = XMLJAXBContext.getInstance().marshallAnyElement(runASyncResponse);
				Document soapASyncResponse = SOAPSender.createSOAPMessageRequest(aSyncResponseDoc, null);
				soapResponse.appendChild(soapResponse.adoptNode(soapASyncResponse.getDocumentElement().cloneNode(true)));
			}

		} catch (Throwable e) {
			LOG.error("Workflow Engine - Execution Failed - execId: {}", (execution != null ? execution.getName() : null), e);

			// The full stack trace is captured as text so it can go into the fault detail.
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));

			// Message and trace pass through escapeXml so they can sit as element text; a null
			// exception message becomes the text null.
			String faultPayload = "<e:workflowErrorDetails xmlns:e=\"http://www.gind.belmerix.fr\">\r\n" +
					"                 <e:message>\r\n" +
					"                  " + escapeXml(e.getMessage()) + "\r\n" +
					"                 </e:message>\r\n" +
					"                 <e:stacktrace>\r\n" +
					"                   " + escapeXml(errors.toString()) + "\r\n" +
					"                 </e:stacktrace>\r\n" +
					"               </e:workflowErrorDetails>";
			try {
				// The detail is parsed, wrapped in a SOAP fault and then in an envelope. A failure
				// here is only logged as a warning, so the monitoring step below still runs.
				Document resp = SOAPSender.createSOAPMessageRequest(SOAPHandler.createSoapFault(DOMUtil.getInstance().parse(new ByteArrayInputStream(faultPayload.getBytes()))), null);
				soapResponse.appendChild(soapResponse.adoptNode(resp.getDocumentElement()));
			} catch (Exception e1) {
				LOG.warn("Failed to build SOAP fault response", e1);
			}

			// startAt is set only after acceptSync got an execution from the engine, so a failure
			// before that point records nothing. The CRASHED status set here is sent by the update
			// in finally.
			if (monitoring && instance.getStartAt() != null) {
				// Write monitoring data here...
				try {
					instance.setEndAt(XMLGregorianCalendarHelper.getInstance().getNewCalendar(instance.getCollaborationName(), instance.getKnowledgeSpaceName()));
					instance.setTime(instance.getEndAt().toGregorianCalendar().getTimeInMillis() - instance.getStartAt().toGregorianCalendar().getTimeInMillis());
					instance.setStatus(GJaxbProcessStatusType.CRASHED);
				} catch (Exception e1) {
					throw new RuntimeException(e);
				}
			}

		} finally {
			// payload is declared inside try and is out of scope here, so it is extracted again.
			// Cleanup runs only for runsync, because the async worker deregisters its own
			// execution.
			if (SOAPHandler.extractPayload(soapRequest, false).getDocumentElement().getLocalName().toLowerCase().equals("runsync")) {
				execution = (Execution) context.get("execution");
				if (execution != null) {
					// The execution is in the context only if acceptSync reached the engine; it is
					// deregistered whether run returned or threw.
					container.getEngine().deleteRunningExecution(execution);
				}
				if (monitoring && instance.getStartAt() != null)
					serviceInstance.execute(() -> {
						try {
							updateInstance(instance);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage(), e);
						}
					});
			}
			// shutdown does not wait: queued monitoring tasks still run after accept returns, and
			// no new task can be added.
			serviceInstance.shutdown();
		}
	}

	/**
	 * escapes text so it can be embedded as XML element content
	 */
	private static String escapeXml(String text) {
		// & is replaced first so the entities added afterwards are not escaped twice; for example
		// "a<b & c" becomes "a&lt;b &amp; c". String.valueOf turns null into "null".
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private Message createInputMessage(Map<String, Object> context, Document payload) {
		Message inputMessage = new Message((QName) context.get("messageQName"), endpointName);
		// Merged before interfaceQName is read, so an engine configuration entry with that key
		// takes precedence over the caller's value.
		context.putAll(container.getEngine().getConfiguration());
		inputMessage.setInterfaceQName((QName) context.get("interfaceQName"));
		inputMessage.setServiceQName(serviceQName);
		inputMessage.setEndpoint(endpointName);
		inputMessage.setURL(endpointURL);
		inputMessage.setPayload(payload);
		return inputMessage;
	}

	private void initializeContext(Map<String, Object> context) {
		context.put("sender", sender);
		context.put("serviceQName", serviceQName);
		context.put("endpointName", endpointName);
		context.put("endpointURL", endpointURL);
		// New handler lists for each call, both wrapping the same listener.
		context.put("initializationHandlers", Arrays.asList(new MonitoringInitializationHandler(listener)));
		context.put("terminaisonHandlers", Arrays.asList(new MonitoringTerminaisonHandler(listener)));
		context.put("humantask", container.getEngine().getConfiguration().get("humantask"));
		// The configuration key monitoring-server is stored again under monitoringServer.
		context.put("monitoringServer", container.getEngine().getConfiguration().get("monitoring-server"));
		context.put("outputVariable", outputVariable);
	}

	/**
	 * set timeout value for the given workflow from its container context
	 */
	private void setWorkflowTimeout() {

		// The value must be a String of decimal digits. For example, "30000" gives 30000 ms; a
		// non-String value throws ClassCastException and a non-numeric one throws
		// NumberFormatException.
		Object workflowSimulationTimeout = container.getContext().get("timeout-execution-process");
		if (workflowSimulationTimeout != null) {
			LOG.trace("setting workflow timeout with container context: {}", workflowSimulationTimeout);
			timeoutExecutionProcess = Integer.valueOf((String) workflowSimulationTimeout);
		} else {
			LOG.warn("no timeout in configuration, using default");
		}
	}

	/**
	 * get monitoring status for given work flow from its request header
	 *
	 * @param soapHeader request
	 * @return true if monitoring should be activate
	 */
	private boolean getMonitoring(SOAPHeader soapHeader) {
		boolean monit = false;
		// The header map is looked up with this QName; when the value is present but is not a true
		// string, monitoring stays off.
		if (soapHeader != null && soapHeader.getHeaders() != null && soapHeader.getHeaders().get(new QName("http://fr.belmerix.gind/", "activateMonitoring")) != null) {
			if (Boolean.valueOf((String) soapHeader.getHeaders().get(new QName("http://fr.belmerix.gind/", "activateMonitoring"))))
				monit = true;
		}
		return monit;
	}

	/**
	 * Blocks the caller until the execution ends and no sibling execution is still STARTED, then
	 * returns the process response. Exceptions from run propagate, and accept turns them into a
	 * SOAP fault. Called from accept, it takes that call's executor and instance record from the
	 * context; otherwise getOrDefault gives it new ones.
	 */
	public synchronized GJaxbRunSyncResponse acceptSync(GJaxbRunSync request, Map<String, Object> context) throws Throwable {
		ExecutorService serviceInstance = (ExecutorService) context.getOrDefault("serviceInstance", Executors.newSingleThreadExecutor());
		GJaxbInstanceInfo instance = (GJaxbInstanceInfo) context.getOrDefault("instanceInfo", new GJaxbInstanceInfo());
		boolean monitoring = getMonitoring((SOAPHeader) context.get("soapHeader"));
		Execution execution;

		// Must run before run reads timeoutExecutionProcess.
		setWorkflowTimeout();

		// setting context and handlers...
		initializeContext(context);

		// Run in Message
		Message inputMessage = createInputMessage(context, request.getDOMNode() != null ? request.getDOMNode().getOwnerDocument() : null);

		// Taken before the engine accepts the message, so the time logged in run includes engine
		// setup.
		long start = System.currentTimeMillis();

		// Saving the request...
		context.put("inputRequest", request);

		execution = container.getEngine().accept(inputMessage, context);
		// Stored so that accept's finally block can deregister the execution even when run throws.
		context.put("execution", execution);
		if (monitoring) {
			instance.setCollaborationName(request.getCollaborationName());
			instance.setKnowledgeSpaceName(request.getKnowledgeSpaceName());
			instance.setProcessQName(serviceQName);
			instance.setProcessInstanceId(execution.getName());
			instance.setStartAt(XMLGregorianCalendarHelper.getInstance().getNewCalendar(instance.getCollaborationName(), instance.getKnowledgeSpaceName()));
			instance.setRequest(new GJaxbInstanceInfo.Request());
			instance.getRequest().setRunSync(request);
			// Queued, not awaited: the add can run while the process is executing.
			serviceInstance.execute(() -> {
				try {
					instance.setStatus(GJaxbProcessStatusType.RUNNING);
					addInstance(instance);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage(), e);
				}
			});
		}

		GJaxbRunSyncResponse response = run(execution, start, request);

		// if end event reached, we need to wait
		// that other paths are terminated
		awaitOtherPaths(execution);

		// This block runs only if run returned, since a crash makes run throw. The record is only
		// filled in here; accept's finally block sends the update.
		if (monitoring) {
			// Write monitoring data here...
			instance.setEndAt(XMLGregorianCalendarHelper.getInstance().getNewCalendar(instance.getCollaborationName(), instance.getKnowledgeSpaceName()));
			instance.setTime(instance.getEndAt().toGregorianCalendar().getTimeInMillis() - instance.getStartAt().toGregorianCalendar().getTimeInMillis());
			if (execution.getStatus().equals(Execution.Status.CRASHED)) {
				instance.setStatus(GJaxbProcessStatusType.CRASHED);
			} else {
				instance.setStatus(GJaxbProcessStatusType.ENDED);
			}
		}
		return response;
	}

	/**
	 * Returns as soon as the engine has created the execution, with its name as the instance id.
	 * The run, the callbacks and the monitoring update happen on background executors.
	 */
	public synchronized GJaxbRunASyncResponse acceptASync(final GJaxbRunASync request, Map<String, Object> context) throws Exception {
		final Execution execution;
		// Its own executor and record, not the ones from accept's context, so for this path
		// accept's finally block finds no startAt and sends nothing.
		ExecutorService serviceInstance = Executors.newSingleThreadExecutor();
		GJaxbInstanceInfo instance = new GJaxbInstanceInfo();
		boolean monitoring = getMonitoring((SOAPHeader) context.get("soapHeader"));

		setWorkflowTimeout();

		// setting context and handlers...
		initializeContext(context);

		// Run in Message
		Message inputMessage = createInputMessage(context, request.getDOMNode().getOwnerDocument());

		execution = container.getEngine().accept(inputMessage, context);

		if (monitoring) {
			// Reads the value that initializeContext stored; createInputMessage merged the engine
			// configuration afterwards, so a configuration entry with this key would replace it.
			QName serviceQName = (QName) context.get("serviceQName");
			String processInstanceId = execution.getName();
			instance.setCollaborationName(request.getCollaborationName());
			instance.setKnowledgeSpaceName(request.getKnowledgeSpaceName());
			instance.setProcessQName(serviceQName);
			instance.setProcessInstanceId(processInstanceId);
			instance.setProcessNodeModel(new GJaxbInstanceInfo.ProcessNodeModel());
			GJaxbNode processNode = execution.getProcess().getModel();
			// brokenEdges and modeling are cleared on the node before it is stored in the
			// monitoring record.
			processNode.setBrokenEdges(null);
			processNode.setModeling(null);
			instance.getProcessNodeModel().setNode(processNode);
			instance.setExecutionInstanceId(execution.getName());
			instance.setStartAt(XMLGregorianCalendarHelper.getInstance().getNewCalendar(instance.getCollaborationName(), instance.getKnowledgeSpaceName()));
			instance.setRequest(new GJaxbInstanceInfo.Request());
			// The record keeps the inner runSync request, not the async wrapper.
			instance.getRequest().setRunSync(request.getRunSync());
			serviceInstance.execute(() -> {
				try {
					instance.setStatus(GJaxbProcessStatusType.RUNNING);
					addInstance(instance);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage(), e);
				}
			});
		}

		// Saving the request...
		execution.getTopParent().getContext().put("inputRequest", request);

		// Running in a new Thread
		final List<String> callBackAddresses = ListUtil.deleteDuplicate(request.getCallbackAddress());
		// A new single-thread executor per request runs the whole process. Shutting it down right
		// after the submit lets that task finish while accepting no other task. The callback
		// address list has already been stripped of duplicates, so each address is called once.
		ExecutorService serviceASync = Executors.newSingleThreadExecutor();
		serviceASync.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Running
					long start = System.currentTimeMillis();
					// start is taken inside the worker, so the logged execution time excludes the
					// wait for the thread.
					GJaxbRunSyncResponse runSyncResp = WSWorkflowProcess.this.run(execution, start, request.getRunSync());

					// if end event reached, we need to wait
					// that other paths are terminated
					awaitOtherPaths(execution);

					// Building response
					for (String callBackAddress : callBackAddresses) {
						// A separate request object is built for each address, with the execution
						// name as instanceId.
						GJaxbSendASyncResponse asyncResponseRequest = new GJaxbSendASyncResponse();
						asyncResponseRequest.setInstanceId(execution.getName());
						asyncResponseRequest.setRunSync(request.getRunSync());
						asyncResponseRequest.setRunSyncResponse(runSyncResp);
						asyncResponseRequest.setCollaborationName(request.getCollaborationName());
						asyncResponseRequest.setKnowledgeSpaceName(request.getKnowledgeSpaceName());
						asyncResponseRequest.setUserId(request.getUserId());

						// callback endpoints ending with /ProcessAsyncResponseCallBack get a created client
						if (callBackAddress.endsWith("/ProcessAsyncResponseCallBack")) {
							ProcessInstanceASyncCallBack client = ProcessInstanceASyncCallBackClient.createClient(callBackAddress);
							client.sendASyncResponse(asyncResponseRequest);
						} else {
							ProcessInstanceASyncCallBack client = new ProcessInstanceASyncCallBackClient(callBackAddress);
							client.sendASyncResponse(asyncResponseRequest);
						}
					}
					// writing instance...
					if (monitoring) {
						// Write monitoring data here...
						instance.setEndAt(XMLGregorianCalendarHelper.getInstance().getNewCalendar(instance.getCollaborationName(), instance.getKnowledgeSpaceName()));
						instance.setTime(instance.getEndAt().toGregorianCalendar().getTimeInMillis() - instance.getStartAt().toGregorianCalendar().getTimeInMillis());
						if (execution.getStatus().equals(Execution.Status.CRASHED)) {
							instance.setStatus(GJaxbProcessStatusType.CRASHED);
						} else {
							instance.setStatus(GJaxbProcessStatusType.ENDED);
						}
					}
				} catch (Throwable e) {
					// A failing callback also lands here and marks the execution CRASHED even when
					// the process itself ended. The rethrow stays on the worker thread; the caller
					// already has its instance id.
					execution.setStatus(Execution.Status.CRASHED);
					execution.setException(e);
					if (monitoring) {
						try {
							instance.setEndAt(XMLGregorianCalendarHelper.getInstance().getNewCalendar(instance.getCollaborationName(), instance.getKnowledgeSpaceName()));
							instance.setTime(instance.getEndAt().toGregorianCalendar().getTimeInMillis() - instance.getStartAt().toGregorianCalendar().getTimeInMillis());
							instance.setStatus(GJaxbProcessStatusType.CRASHED);
						} catch (Exception e1) {
							throw new RuntimeException(e);
						}
					}
					throw new RuntimeException(e);
				} finally {
					if (execution != null) {
						container.getEngine().deleteRunningExecution(execution);
						if (monitoring)
							serviceInstance.execute(() -> {
								try {
									// When the record has no id, it is fetched by execution name,
									// which is the same value stored earlier as processInstanceId.
									if (instance.getId() == null) {
										// need the id to update
										GJaxbGetProcessInstance getPI = new GJaxbGetProcessInstance();
										getPI.setProcessInstanceId(execution.getName());
										GJaxbGetProcessInstanceResponse piRes = container.getProcessMonitoringClient().getProcessInstance(getPI);
										instance.setId(piRes.getInstanceInfo().getId());
									}
									updateInstance(instance);
								} catch (Exception e) {
									throw new RuntimeException(e.getMessage(), e);
								}
							});
					}
					// Shut down after the update is queued, so the update still runs.
					serviceInstance.shutdown();
				}
			}
		});
		serviceASync.shutdown();

		GJaxbRunASyncResponse aSyncResponse = new GJaxbRunASyncResponse();
		// Callers can match later callbacks by this id, because each GJaxbSendASyncResponse
		// carries the same execution name.
		aSyncResponse.setInstanceId(execution.getName());
		LOG.trace("async response: {}", aSyncResponse.getInstanceId());

		return aSyncResponse;
	}

	/**
	 * Returns at once for a crashed execution. Otherwise it checks every 500 ms whether any other
	 * execution under the same top parent is STARTED, and loops until none is; there is no time
	 * limit on this wait.
	 */
	private static void awaitOtherPaths(Execution execution) throws InterruptedException {
		if (Execution.Status.CRASHED.equals(execution.getStatus())) {
			return;
		}
		// let's wait for another potential execution to finish
		// and get the right status
		while (Arrays.stream(execution.getTopParent().getAllChildExecutionsRecursively())
				.anyMatch(other -> (other != execution) && Execution.Status.STARTED.equals(other.getStatus()))) {
			Thread.sleep(500);
		}
	}

	/**
	 * Blocks until the execution ends. It then throws the execution's own exception on a crash,
	 * throws when the process did not end correctly, and otherwise returns the response built from
	 * the execution.
	 */
	private GJaxbRunSyncResponse run(Execution execution, long start, GJaxbRunSync runRequest) throws Throwable {
		GJaxbRunSyncResponse outputResponse = null;

		int durationSimu;
		long startSimu, endSimu;

		WFLogger.log(LOG, Level.DEBUG, execution, "run", Map.of("type", runRequest.getExecutionType().toString()));

		// With timeoutExecutionProcess at 30000, a wait that returns after 30000 ms or more marks
		// the execution CRASHED with "Time exceeded !!!", and the crash branch below throws that
		// exception.
		if (GJaxbExecType.SIMULATION.equals(runRequest.getExecutionType())) {
			// if simulation execution, check execution time must be just below crash time
			// use timeout or default value
			durationSimu = timeoutExecutionProcess;
			LOG.trace("simulation time before crash scenario (ms): {}", durationSimu);
			startSimu = System.currentTimeMillis();
			execution.lockOnEndedProcess(durationSimu);
			LOG.trace("mainExec status: {}", execution.getStatus());
			endSimu = System.currentTimeMillis();
			if ((endSimu - startSimu) >= durationSimu) {
				LOG.warn("Simulation time exceeded");
				execution.setStatus(Execution.Status.CRASHED);
				execution.setException(new Exception("Time exceeded !!!"));
			}
		} else {
			// real execution
			execution.lockOnEndedProcess();
		}

		// The execution is finished at this point...
		long end = System.currentTimeMillis();
		// start comes from the caller, so in the sync path this time also covers the engine
		// accepting the message.
		long executionTime = end - start;
		WFLogger.log(LOG, Level.DEBUG, execution, "time of execution", Map.of("time", "" + executionTime));

		// The crash case is checked first, so a crashed execution throws its stored exception even
		// if the process also did not end correctly.
		if (execution.getStatus().equals(Execution.Status.CRASHED) || !execution.isProcessCorrectlyEnded()) {

			if (execution.getStatus().equals(Execution.Status.CRASHED)) {
				WFLogger.log(LOG, Level.ERROR, execution, "Execution Failed", MapHelper.mapOf("success", "false", "errorMsg", execution.getException().getMessage()));
				// The stored Throwable is rethrown as is, which is why the method declares throws
				// Throwable.
				throw execution.getException();
			} else {
				if (!execution.isProcessCorrectlyEnded()) {
					WFLogger.log(LOG, Level.ERROR, execution, "Execution Not Correctly Ended", Map.of("success", "false", "type", "Error on transitions"));
					throw new Exception("Execution Not Correctly Ended");
				}
			}
		} else {
			outputResponse = ProcessBehaviour.getResponse(execution);
			// A missing response is a failure too, reported together with the execution status.
			if (outputResponse == null) {
				throw new Exception("outputResponse cannot be null with status: " + execution.getStatus());
			} else {
				WFLogger.log(LOG, Level.INFO, execution, "Execution Done", Map.of("success", "true", "time", String.valueOf(executionTime), "response", XMLCompactPrinter.print(outputResponse.getDOMNode().getOwnerDocument())));
			}
		}

		return outputResponse;
	}

	public void setSOAPSenderThreadLocal(SOAPSenderMonitoringThreadLocal sender) {
		this.sender = sender;
	}

	public void setSOAPListenerThreadLocal(SOAPListenerMonitoringThreadLocal listener) {
		this.listener = listener;
	}

	/**
	 * Only later calls see the new value, since each call reads the field when it builds its
	 * context.
	 */
	public void setURL(URL endpointURL) {
		this.endpointURL = endpointURL;
	}

	/**
	 * Queued on the monitoring executor once per monitored run, after the status has been set to
	 * RUNNING.
	 */
	private void addInstance(GJaxbInstanceInfo instance) throws Exception {
		GJaxbAddProcessInstance request = new GJaxbAddProcessInstance();
		request.setInstanceInfo(instance);
		container.getProcessMonitoringClient().addProcessInstance(request);
	}

	private void updateInstance(GJaxbInstanceInfo instance) throws Exception {
		// When no id is set yet, one get request by processInstanceId comes before the update.
		if (instance.getId() == null) {
			// need the id to update
			GJaxbGetProcessInstance get = new GJaxbGetProcessInstance();
			get.setProcessInstanceId(instance.getProcessInstanceId());
			GJaxbGetProcessInstanceResponse getResponse = container.getProcessMonitoringClient().getProcessInstance(get);
			instance.setId(getResponse.getInstanceInfo().getId());
		}
		// Checked only when the JVM runs with assertions enabled; otherwise the update is sent
		// even without an id.
		assert (instance.getId() != null);
		GJaxbUpdateProcessInstance request = new GJaxbUpdateProcessInstance();
		request.setInstanceInfo(instance);
		container.getProcessMonitoringClient().updateProcessInstance(request);
	}

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		throw new RuntimeException("Not implemented !!!");
	}
}
