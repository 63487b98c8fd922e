/*
 * Exposes SOAP commands that act on running workflow instances: pause, resume, delete, cancel, hot
 * modification and process model lookup. An instance is found by matching its id against the names
 * of the engine's running executions, gathered across every process. Status changes are reported
 * to the process monitoring service. Delete and cancel also remove the graph nodes labelled with
 * the instance id through the governance core client, and then remove or flag the instance's human
 * tasks. Most operations log a failure and rethrow it as their own fault type.
 */
package fr.belmerix.gind.workflow.engine.services.command;

import fr.belmerix.gind.eventcommonsdata.GJaxbInstanceInfo;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.humantask.GJaxbFindTasksByProcessInstanceId;
import fr.belmerix.gind.humantask.GJaxbFindTasksByProcessInstanceIdResponse;
import fr.belmerix.gind.humantask.GJaxbRemoveTask;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.humantask.GJaxbUpdateTask;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.humantask.client.HumanTaskClient;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.processmonitoring.data.GJaxbDeleteProcessInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbDeleteProcessInstanceResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstanceResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateProcessInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateProcessInstanceResponse;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.storage.Storage;
import fr.belmerix.gind.storage.client.StorageClient;
import fr.belmerix.gind.we.command.CancelFault;
import fr.belmerix.gind.we.command.CommandServicePortType;
import fr.belmerix.gind.we.command.DeleteFault;
import fr.belmerix.gind.we.command.GJaxbModifyRunningProcess;
import fr.belmerix.gind.we.command.GJaxbModifyRunningProcessResponse;
import fr.belmerix.gind.we.command.GetProcessModelsFault;
import fr.belmerix.gind.we.command.ModifyRunningProcessFault;
import fr.belmerix.gind.we.command.PauseFault;
import fr.belmerix.gind.we.command.ResumeFault;
import fr.belmerix.gind.we.command.StopFault;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.WorkflowContainer;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;
import fr.belmerix.gind.workflow.engine.logger.WFLogger;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;
import fr.belmerix.gind.workflow.engine.prio.deployer.HotProcessModifier;

import jakarta.jws.WebMethod;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

@WebService(serviceName = "CommandService", portName = "CommandServiceSOAPport", targetNamespace = "http://www.gind.belmerix.fr/we/command", wsdlLocation = "wsdl/CommandService.wsdl", endpointInterface = "fr.belmerix.gind.we.command.CommandServicePortType")
public class CommandServicePortTypeImpl implements CommandServicePortType {

	private static final Logger LOG = LoggerFactory.getLogger(CommandServicePortTypeImpl.class.getName());

	/**
	 * The three clients are built once in the constructor; the container also supplies the engine
	 * and the process monitoring client, which are read on each call.
	 */
	private WorkflowContainer container = null;
	private Storage storageClient = null;
	private Humantask humanTaskClient = null;
	private CoreGov coreGovClient = null;

	/**
	 * Keys are process definition id prefixes; when several keys prefix the same id, HashMap
	 * iteration order decides which command findBusinessCommand returns.
	 */
	private Map<String, BusinessCommand> businessCommandMap = new HashMap<String, BusinessCommand>();

	/**
	 * The governance address becomes the core address by replacing /gov with /GovCore, so a value
	 * ending in /gov ends in /GovCore. The governance context entry must be present, since
	 * toString is called on it directly.
	 */
	public CommandServicePortTypeImpl(WorkflowContainer container) throws Exception {
		this.container = container;
		this.storageClient = StorageClient.createClient(this.container.getStorageAddress());
		this.humanTaskClient = HumanTaskClient.createClient((String) this.container.getContext().get("humantask"));
		this.coreGovClient = CoreGovClient.createClient(this.container.getContext().get("governance").toString().replace("/gov", "/GovCore"));
	}

	@WebResult(name = "stopResponse", targetNamespace = "http://www.gind.belmerix.fr/we/command", partName = "parameters")
	@WebMethod(action = "http://www.gind.belmerix.fr/we/command/stop")
	public fr.belmerix.gind.we.command.GJaxbStopResponse stop(fr.belmerix.gind.we.command.GJaxbStop parameters) throws StopFault {
		CommandServicePortTypeImpl.LOG.trace("Executing operation stop");
		try {
			fr.belmerix.gind.we.command.GJaxbStopResponse _return = new fr.belmerix.gind.we.command.GJaxbStopResponse();
			return _return;
		} catch (Throwable ex) {
			CommandServicePortTypeImpl.LOG.error(ex.getMessage(), null, ex);
			throw new StopFault(ex.getMessage(), null, ex);
		}
	}

	/**
	 * Prefix match: a key orders matches a definition id orders_v2. Returns null when no key
	 * matches.
	 */
	private BusinessCommand findBusinessCommand(String processDefinitionId) {
		for (Map.Entry<String, BusinessCommand> entry : this.businessCommandMap.entrySet()) {
			if (processDefinitionId.startsWith(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Sets the matched execution to STARTED and then replays each of its suspended transitions:
	 * next is called on the stored execution with the stored value, and resumeTransition restarts
	 * node selection for it. The monitoring status becomes RUNNING only after every transition has
	 * resumed. An unknown id raises Execution not found, which surfaces as a ResumeFault.
	 */
	@WebResult(name = "resumeResponse", targetNamespace = "http://www.gind.belmerix.fr/we/command", partName = "parameters")
	@WebMethod(action = "http://www.gind.belmerix.fr/we/command/resume")
	public fr.belmerix.gind.we.command.GJaxbResumeResponse resume(fr.belmerix.gind.we.command.GJaxbResume parameters) throws ResumeFault {
		CommandServicePortTypeImpl.LOG.trace("Executing operation resume");
		try {
			fr.belmerix.gind.we.command.GJaxbResumeResponse _return = new fr.belmerix.gind.we.command.GJaxbResumeResponse();
			String id = parameters.getProcessInstanceId();
			// Flattens the per-process lists into one list, so the id is found whichever process
			// owns the execution.
			List<Execution> executions = this.container.getEngine().getRunningExecutions().values().stream().flatMap(List::stream).collect(Collectors.toList());
			// If several executions share the name, findAny may return any one of them.
			Optional<Execution> optExe = executions.stream().filter(e -> e.getName().contentEquals(id)).findAny();
			if (optExe.isPresent()) {
				Execution exe = optExe.get();
				WFLogger.log(LOG, Level.DEBUG, exe, "resume...", Map.of());
				exe.setStatus(Execution.Status.STARTED);
				// The map key is the execution that is restarted, not exe itself. A checked
				// exception inside the lambda is wrapped in a RuntimeException, and the outer
				// catch turns it into a ResumeFault.
				exe.getSuspendedTransitions().entrySet().forEach(e -> {
					try {
						e.getKey().next(e.getValue());
						resumeTransition(e.getKey());
					} catch (Exception e1) {
						throw new RuntimeException(e1);
					}
				});
				this.updateProcessStatusInfo(GJaxbProcessStatusType.RUNNING, id);
			} else {
				throw new Exception("Execution not found");
			}
			return _return;
		} catch (Throwable ex) {
			CommandServicePortTypeImpl.LOG.error(ex.getMessage(), null, ex);
			throw new ResumeFault(ex.getMessage(), null, ex);
		}
	}

	/**
	 * If the activity of the current node has not ENDED, the node's behaviour selects the next
	 * transitions for this execution. Once it has ENDED, the same behaviour runs selection once
	 * for each parent execution, so control moves back up to the parents.
	 */
	private void resumeTransition(Execution exe) throws Exception {
		exe.setStatus(Execution.Status.STARTED);
		if (!AbstractBehaviour.Status.ENDED.equals(exe.getActivityStatus(exe.getCurrentNode().getBehaviour()))) {
			LOG.trace("resume transition not ended: {}", exe.getCurrentNode().getName());
			exe.getCurrentNode().getBehaviour().selectNextTransitions(exe);
		} else {
			LOG.trace("resume transition go back to parents");
			exe.getParents().forEach(parent -> {
				try {
					LOG.trace("resume transition parent: {}", parent.getName());
					exe.getCurrentNode().getBehaviour().selectNextTransitions(parent);
				} catch (Exception e1) {
					throw new RuntimeException(e1);
				}
			});
		}
	}

	/**
	 * Suspends the matched execution and every execution returned by
	 * getAllChildExecutionsRecursively, then reports PAUSED to monitoring. Only statuses change
	 * here; nothing is removed from the running lists.
	 */
	@WebResult(name = "pauseResponse", targetNamespace = "http://www.gind.belmerix.fr/we/command", partName = "parameters")
	@WebMethod(action = "http://www.gind.belmerix.fr/we/command/pause")
	public fr.belmerix.gind.we.command.GJaxbPauseResponse pause(fr.belmerix.gind.we.command.GJaxbPause parameters) throws PauseFault {
		LOG.trace("Executing operation pause");
		try {
			fr.belmerix.gind.we.command.GJaxbPauseResponse _return = new fr.belmerix.gind.we.command.GJaxbPauseResponse();
			String id = parameters.getProcessInstanceId();
			List<Execution> executions = this.container.getEngine().getRunningExecutions().values().stream().flatMap(List::stream).collect(Collectors.toList());
			Optional<Execution> optExe = executions.stream().filter(e -> id.contentEquals(e.getName())).findAny();
			if (optExe.isPresent()) {
				WFLogger.log(LOG, Level.DEBUG, optExe.get(), "pause...", null);
				optExe.get().setStatus(Execution.Status.SUSPENDED);
				Arrays.asList(optExe.get().getAllChildExecutionsRecursively()).forEach(ex -> ex.setStatus(Execution.Status.SUSPENDED));
				this.updateProcessStatusInfo(GJaxbProcessStatusType.PAUSED, id);
			} else {
				throw new Exception("Execution not found");
			}
			return _return;
		} catch (Throwable ex) {
			CommandServicePortTypeImpl.LOG.error(ex.getMessage(), null, ex);
			throw new PauseFault(ex.getMessage(), null, ex);
		}
	}

	/**
	 * Reads the stored instance first to learn its monitoring record id. It then sends an update
	 * that carries only that id, the instance id and the new status. Without a monitoring client
	 * it warns and returns an empty response, so pause and resume still complete.
	 */
	private GJaxbUpdateProcessInstanceResponse updateProcessStatusInfo(GJaxbProcessStatusType status, String instanceId) throws Exception {
		GJaxbGetProcessInstance getPI = new GJaxbGetProcessInstance();
		getPI.setProcessInstanceId(instanceId);
		if (this.container.getProcessMonitoringClient() != null) {
			GJaxbGetProcessInstanceResponse piRes = this.container.getProcessMonitoringClient().getProcessInstance(getPI);

			GJaxbUpdateProcessInstance processInstance = new GJaxbUpdateProcessInstance();
			GJaxbInstanceInfo instanceInfo = new GJaxbInstanceInfo();
			instanceInfo.setId(piRes.getInstanceInfo().getId());
			instanceInfo.setProcessInstanceId(instanceId);
			instanceInfo.setStatus(status);
			processInstance.setInstanceInfo(instanceInfo);
			return this.container.getProcessMonitoringClient().updateProcessInstance(processInstance);
		} else {
			LOG.warn("no process monitoring client in WSContainer ... hope this is a unit test");
		}
		return new GJaxbUpdateProcessInstanceResponse(); // unit test purpose
	}

	/**
	 * Asks monitoring to delete the instance record by instance id, with the same fallback as
	 * updateProcessStatusInfo when no client is set.
	 */
	private GJaxbDeleteProcessInstanceResponse deleteProcessStatusInfoAndExchanges(String instanceId) throws Exception {
		GJaxbDeleteProcessInstance deletePI = new GJaxbDeleteProcessInstance();
		deletePI.setProcessInstanceId(instanceId);
		if (this.container.getProcessMonitoringClient() != null) {
			return this.container.getProcessMonitoringClient().deleteProcessInstance(deletePI);
		} else {
			LOG.warn("no process monitoring client in WSContainer ... hope this is a unit test");
		}
		return new GJaxbDeleteProcessInstanceResponse(); // unit test purpose
	}

	/**
	 * Removes each task found for the instance by its deployed task id, making one remote call per
	 * task. The returned response is always a new empty object.
	 */
	private GJaxbDeleteProcessInstanceResponse deleteHumanTasks(String instanceId) throws Exception {
		GJaxbFindTasksByProcessInstanceId query = new GJaxbFindTasksByProcessInstanceId();
		query.setProcessInstanceId(instanceId);
		GJaxbFindTasksByProcessInstanceIdResponse queryResponse = this.humanTaskClient.findTasksByProcessInstanceId(query);
		if (!queryResponse.getTask().isEmpty()) {
			for (GJaxbTask task : queryResponse.getTask()) {
				GJaxbRemoveTask remove = new GJaxbRemoveTask();
				remove.setId(task.getDeployedTaskId());
				this.humanTaskClient.removeTask(remove);
			}
		}
		return new GJaxbDeleteProcessInstanceResponse();
	}

	/**
	 * A later registration with the same prefix replaces the earlier command.
	 */
	public void addBusinessCommand(String processdefinitionId, BusinessCommand bcmd) {
		this.businessCommandMap.put(processdefinitionId, bcmd);
	}

	/**
	 * Looks up the process in the engine registry by the local part of the QName only, so the
	 * namespace plays no part in the match. When the process is found, its behaviour is cast to
	 * ProcessBehaviour to copy out the generic model; otherwise the response carries no process.
	 */
	public fr.belmerix.gind.we.command.GJaxbGetProcessModelsResponse getProcessModels(fr.belmerix.gind.we.command.GJaxbGetProcessModels parameters) throws GetProcessModelsFault {
		fr.belmerix.gind.we.command.GJaxbGetProcessModelsResponse response = new fr.belmerix.gind.we.command.GJaxbGetProcessModelsResponse();
		QName processQName = parameters.getProcessQName();
		fr.belmerix.gind.workflow.engine.Process proc = this.container.getEngine().getRegistry().findProcess(processQName.getLocalPart());
		if (proc != null) {
			response.setProcess(new fr.belmerix.gind.we.command.GJaxbGetProcessModelsResponse.Process());
			response.getProcess().setGenericModel(((ProcessBehaviour) proc.behaviour).getProcessModel());
		}
		return response;
	}

	@WebMethod(action = "http://www.gind.belmerix.fr/we/command/delete")
	@WebResult(name = "deleteResponse", targetNamespace = "http://www.gind.belmerix.fr/we/command", partName = "parameters")
	public fr.belmerix.gind.we.command.GJaxbDeleteResponse delete(fr.belmerix.gind.we.command.GJaxbDelete parameters) throws DeleteFault {
		LOG.trace("Executing operation delete");
		try {
			fr.belmerix.gind.we.command.GJaxbDeleteResponse _return = new fr.belmerix.gind.we.command.GJaxbDeleteResponse();
			String id = parameters.getProcessInstanceId();

			this.deleteConceptsWithProcessInstanceIdLabel(id);

			// At most one execution per process is ended, since the inner loop stops at its first
			// match.
			for (Map.Entry<fr.belmerix.gind.workflow.engine.Process, List<Execution>> entry : this.container.getEngine().getRunningExecutions().entrySet()) {
				List<Execution> execs = entry.getValue();
				Execution execFound = null;
				for (Execution exec : execs) {
					if (id.contentEquals(exec.getName())) {
						execFound = exec;
						break;
					}
				}
				if (execFound != null) {
					WFLogger.log(LOG, Level.DEBUG, execFound, "delete...", null);
					// The execution is ended with the process of its current node. The list
					// removal comes after the inner loop has finished, so the list is not changed
					// while it is being iterated.
					execFound.end(execFound.getCurrentNode().getProcess());
					execs.remove(execFound);
				}
			}

			deleteProcessStatusInfoAndExchanges(id);
			deleteHumanTasks(id);

			return _return;
		} catch (Throwable ex) {
			CommandServicePortTypeImpl.LOG.error(ex.getMessage(), null, ex);
			throw new DeleteFault(ex.getMessage(), null, ex);
		}
	}

	/**
	 * Works like delete, except that the monitoring record is kept and marked CANCELLED, and human
	 * tasks are flagged rather than removed. The record is fetched before anything changes,
	 * because its id is needed for the final update. The request must carry a selected knowledge
	 * space, which supplies the collaboration and knowledge names for the task updates.
	 */
	public fr.belmerix.gind.we.command.GJaxbCancelResponse cancel(fr.belmerix.gind.we.command.GJaxbCancel parameters) throws CancelFault {
		CommandServicePortTypeImpl.LOG.trace("Executing operation cancel");
		try {
			fr.belmerix.gind.we.command.GJaxbCancelResponse _return = new fr.belmerix.gind.we.command.GJaxbCancelResponse();

			GJaxbGetProcessInstance getPI = new GJaxbGetProcessInstance();
			getPI.setProcessInstanceId(parameters.getProcessInstanceId());
			GJaxbGetProcessInstanceResponse piRes = this.container.getProcessMonitoringClient().getProcessInstance(getPI);

			String id = parameters.getProcessInstanceId();

			this.deleteConceptsWithProcessInstanceIdLabel(id);

			for (Map.Entry<fr.belmerix.gind.workflow.engine.Process, List<Execution>> entry : this.container.getEngine().getRunningExecutions().entrySet()) {
				List<Execution> execs = entry.getValue();
				Execution execFound = null;
				for (Execution exec : execs) {
					if (id.contentEquals(exec.getName())) {
						execFound = exec;
						break;
					}
				}
				if (execFound != null) {
					WFLogger.log(LOG, Level.DEBUG, execFound, "cancel...", null);
					execFound.end(execFound.getCurrentNode().getProcess());
					execs.remove(execFound);
				}
			}

			// CANCELLED is reported only after the matching executions have been ended and
			// removed.
			this.cancelProcessStatusInfo(piRes.getInstanceInfo());
			this.cancelHumanTasks(id, parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
			return _return;
		} catch (Throwable ex) {
			LOG.error(ex.getMessage(), null, ex);
			throw new CancelFault(ex.getMessage(), null, ex);
		}
	}

	/**
	 * Collaboration and knowledge space names are null when no knowledge space is selected, and
	 * the added model is null when nothing is added. HotProcessModifier decides what to apply, and
	 * its accepted flag and its applied and refused lists are copied into the response unchanged.
	 */
	@Override
	public GJaxbModifyRunningProcessResponse modifyRunningProcess(GJaxbModifyRunningProcess parameters) throws ModifyRunningProcessFault {
		try {
			String collaborationName = parameters.getSelectedKnowledgeSpace() != null ? parameters.getSelectedKnowledgeSpace().getCollaborationName() : null;
			String knowledgeSpaceName = parameters.getSelectedKnowledgeSpace() != null ? parameters.getSelectedKnowledgeSpace().getKnowledgeName() : null;
			HotProcessModifier.Result result = HotProcessModifier.modify(this.container.getEngine(),
					parameters.getProcessInstanceId(), parameters.getAdded() != null ? parameters.getAdded().getGenericModel() : null, parameters.getRemovedId(), collaborationName, knowledgeSpaceName);
			GJaxbModifyRunningProcessResponse res = new GJaxbModifyRunningProcessResponse();
			res.setAccepted(result.accepted());
			res.getApplied().addAll(result.applied());
			res.getRefused().addAll(result.refused());
			return res;
		} catch (Throwable ex) {
			LOG.error(ex.getMessage(), ex);
			throw new ModifyRunningProcessFault(ex.getMessage(), null, ex);
		}
	}

	public static SimpleDateFormat formatter = new SimpleDateFormat("YYYY-MM-dd HH:mm.ss.S");

	/**
	 * Deletes every graph node whose label equals the instance id, together with its
	 * relationships, through the governance core query service. For id inst-42 the query is match
	 * (n:`inst-42`) detach delete n;. The knowledge space comes from the monitoring record; if
	 * that record has no instance info, the selected space is sent with its names unset. Any
	 * failure is logged and rethrown as a plain Exception, so delete and cancel stop before
	 * touching executions.
	 */
	private void deleteConceptsWithProcessInstanceIdLabel(String processInstanceId) throws Exception {
		LOG.trace("Deleting concepts for process instance: {}", processInstanceId);
		try {
			GJaxbGetProcessInstance getPI = new GJaxbGetProcessInstance();
			getPI.setProcessInstanceId(processInstanceId);
			GJaxbGetProcessInstanceResponse getPIResp = this.container.getProcessMonitoringClient().getProcessInstance(getPI);

			GJaxbQuery query = new GJaxbQuery();

			GJaxbSelectedKnowledgeSpace selectedKS = new GJaxbSelectedKnowledgeSpace();
			query.setSelectedKnowledgeSpace(selectedKS);
			if (getPIResp.getInstanceInfo() != null) {
				query.getSelectedKnowledgeSpace().setCollaborationName(getPIResp.getInstanceInfo().getCollaborationName());
				query.getSelectedKnowledgeSpace().setKnowledgeName(getPIResp.getInstanceInfo().getKnowledgeSpaceName());
			}
			// backticks are doubled so the id cannot break out of the quoted label
			query.setQuery("match (n:`" + String.valueOf(processInstanceId).replace("`", "``") + "`) detach delete n;");
			this.coreGovClient.query(query);
		} catch (Throwable ex) {
			LOG.error(ex.getMessage(), null, ex);
			throw new Exception(ex.getMessage(), ex);
		}
	}

	/**
	 * For each task of the instance, sets the Cancelled property on the task's node to the string
	 * true. It then sends the whole modified task back as an update tagged with the given
	 * collaboration and knowledge space names, one remote call per task.
	 */
	private void cancelHumanTasks(String processInstanceId, String collaborationName, String knowledgeSpaceName) throws Exception {
		GJaxbFindTasksByProcessInstanceId query = new GJaxbFindTasksByProcessInstanceId();
		query.setProcessInstanceId(processInstanceId);
		GJaxbFindTasksByProcessInstanceIdResponse queryResponse = this.humanTaskClient.findTasksByProcessInstanceId(query);
		if (!queryResponse.getTask().isEmpty()) {
			for (GJaxbTask task : queryResponse.getTask()) {
				GenericModelHelper.findProperty("Cancelled", task.getNode().getProperty(), true).setValue("true");
				GJaxbUpdateTask updateTask = new GJaxbUpdateTask();
				updateTask.setDeployedTaskId(task.getDeployedTaskId());
				updateTask.setTask(task);
				updateTask.setCollaborationName(collaborationName);
				updateTask.setKnowledgeSpaceName(knowledgeSpaceName);
				this.humanTaskClient.updateTask(updateTask);
			}
		}
	}

	/**
	 * Copies only the record id and instance id from the record fetched before the executions were
	 * ended, and sends them with status CANCELLED. Without a monitoring client it warns and sends
	 * nothing.
	 */
	private void cancelProcessStatusInfo(GJaxbInstanceInfo gInstanceInfo) throws Exception {
		if (this.container.getProcessMonitoringClient() != null) {
			GJaxbUpdateProcessInstance processInstance = new GJaxbUpdateProcessInstance();
			GJaxbInstanceInfo instanceInfo = new GJaxbInstanceInfo();
			instanceInfo.setId(gInstanceInfo.getId());
			instanceInfo.setProcessInstanceId(gInstanceInfo.getProcessInstanceId());
			instanceInfo.setStatus(GJaxbProcessStatusType.CANCELLED);
			processInstance.setInstanceInfo(instanceInfo);
			this.container.getProcessMonitoringClient().updateProcessInstance(processInstance);
		} else {
			LOG.warn("no process monitoring client in WSContainer ... hope this is a unit test");
		}
	}
}
