package fr.belmerix.gind.workflow.engine;

import static org.junit.jupiter.api.Assertions.*;

import fr.belmerix.gind.commons.utils.ws.StaticJettyServer;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.eventcommonsdata.GJaxbInstanceInfo;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.standin.StandInServers;
import fr.belmerix.gind.we.command.*;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommandTest extends WorkflowTestSupport {

	static CommandServicePortType commands;
	static String parallel;

	@BeforeAll
	static void init() throws Exception {
		start(Map.of());
		parallel = deploy("parallel").getEndpointAddress();
		commands = client(CommandServicePortType.class, "/WorkflowEngine_commandService");
		StaticJettyServer.getInstance().publish("/cmd/ProcessAsyncResponseCallBack", new RunTest.CallBack());
	}

	static String runASync() throws Exception {
		String body = post(parallel, MONITORING, "<i:runASync xmlns:i=\"http://www.gind.belmerix.fr/process/instance\"><i:callbackAddress>" + base
				+ "/cmd/ProcessAsyncResponseCallBack</i:callbackAddress>" + runSync("<v/>", "REAL") + "</i:runASync>").body();
		// Takes the text of the first element ending in instanceId; waiting for RUNNING ensures
		// the instance is registered before commands reach it.
		Matcher id = Pattern.compile("instanceId>([^<]+)<").matcher(body);
		assertTrue(id.find(), body);
		await(() -> status(id.group(1)) == GJaxbProcessStatusType.RUNNING);
		return id.group(1);
	}

	static GJaxbProcessStatusType status(String id) {
		GJaxbInstanceInfo info = StandInServers.monitoring.findByProcessInstanceId(id);
		return info != null ? info.getStatus() : null;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart (about 5 s), then asserts, so a condition that is
		// never met fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	static boolean running(String id) {
		// The same lookup by execution name that HotProcessModifier uses.
		return container.getEngine().getRunningExecutions().values().stream().flatMap(List::stream).anyMatch(e -> e.getName().equals(id));
	}

	static GJaxbTask task(String id) {
		// The task id is "task-" plus the instance id, and the task carries a processInstanceId
		// property; the delete and cancel tests check what becomes of it.
		GJaxbTask task = new GJaxbTask();
		task.setDeployedTaskId("task-" + id);
		task.setNode(new GJaxbNode());
		GJaxbProperty property = new GJaxbProperty();
		property.setName("processInstanceId");
		property.setValue(id);
		task.getNode().getProperty().add(property);
		StandInServers.humantask.tasks.put(task.getDeployedTaskId(), task);
		return task;
	}

	@Test
	void monitoringFollowsARunOnlyWhenAskedFor() throws Exception {
		int before = StandInServers.monitoring.instances.size();
		post(parallel, "", runSync("<v/>", "REAL"));
		assertEquals(before, StandInServers.monitoring.instances.size());
		post(parallel, MONITORING, runSync("<v/>", "REAL"));
		await(() -> StandInServers.monitoring.instances.size() == before + 1);
		// The monitored run ends with an end date and no process node model.
		await(() -> StandInServers.monitoring.instances.values().stream().anyMatch(i -> i.getStatus() == GJaxbProcessStatusType.ENDED && i.getEndAt() != null && i.getProcessNodeModel() == null));
	}

	@Test
	void pauseHoldsAnInstanceAndResumeFinishesItOnce() throws Exception {
		// Clearing drops callbacks left over from earlier tests.
		RunTest.CALLBACKS.clear();
		String id = runASync();
		GJaxbPause pause = new GJaxbPause();
		pause.setProcessInstanceId(id);
		commands.pause(pause);
		assertEquals(GJaxbProcessStatusType.PAUSED, status(id));
		// After 1.5 s the paused instance is still running and has sent no callback.
		Thread.sleep(1500);
		assertTrue(running(id));
		assertTrue(RunTest.CALLBACKS.isEmpty());
		GJaxbResume resume = new GJaxbResume();
		resume.setProcessInstanceId(id);
		commands.resume(resume);
		// Resuming completes the run with output AB.
		assertEquals(List.of("AB"), RunTest.CALLBACKS.poll(5, TimeUnit.SECONDS).getRunSyncResponse().getOutput().getContent());
		await(() -> status(id) == GJaxbProcessStatusType.ENDED);
		// No second callback arrives within 500 ms, so the instance finished only once.
		assertNull(RunTest.CALLBACKS.poll(500, TimeUnit.MILLISECONDS));

		pause.setProcessInstanceId("unknown");
		resume.setProcessInstanceId("unknown");
		// Unknown instance ids make both commands fail.
		assertThrows(Exception.class, () -> commands.pause(pause));
		assertThrows(Exception.class, () -> commands.resume(resume));
	}

	@Test
	void deleteAndCancelEndTheInstance() throws Exception {
		String deleted = runASync();
		task(deleted);
		GJaxbDelete delete = new GJaxbDelete();
		delete.setProcessInstanceId(deleted);
		// Delete removes the execution, the monitoring record and the human task, and sends a
		// governance query naming the instance.
		commands.delete(delete);
		assertFalse(running(deleted));
		assertNull(status(deleted));
		assertFalse(StandInServers.humantask.tasks.containsKey("task-" + deleted));
		assertTrue(StandInServers.coreGov.queries.stream().anyMatch(q -> q.getQuery().contains(deleted)));

		String cancelled = runASync();
		GJaxbTask task = task(cancelled);
		GJaxbCancel cancel = new GJaxbCancel();
		cancel.setProcessInstanceId(cancelled);
		cancel.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		// Cancel also ends the execution, but it keeps a CANCELLED record and flags the task with
		// Cancelled=true instead of removing it.
		commands.cancel(cancel);
		assertFalse(running(cancelled));
		assertEquals(GJaxbProcessStatusType.CANCELLED, status(cancelled));
		assertTrue(StandInServers.humantask.tasks.get(task.getDeployedTaskId()).getNode().getProperty().stream()
				.anyMatch(p -> p.getName().equals("Cancelled") && p.getValue().equals("true")));

		assertNotNull(commands.stop(new GJaxbStop()));
	}

	@Test
	void processModelsOfADeployedProcess() throws Exception {
		GJaxbGetProcessModels get = new GJaxbGetProcessModels();
		get.setProcessQName(new QName("http://test", "ParallelService"));
		GJaxbGenericModel model = commands.getProcessModels(get).getProcess().getGenericModel();
		// The parallel process model has 8 nodes and 8 edges; an unknown QName yields no process
		// rather than an error.
		assertEquals(8, model.getNode().size());
		assertEquals(8, model.getEdge().size());
		get.setProcessQName(new QName("http://test", "Unknown"));
		assertNull(commands.getProcessModels(get).getProcess());
	}

	@Test
	void modifyARunningInstance() throws Exception {
		RunTest.CALLBACKS.clear();
		String id = runASync();
		// Adds a script task sX with script concat($a, 'X') and targetRef a, wired from sA to join
		// by edges e1 and e2.
		String added = "<genericModel xmlns=\"http://www.gind.belmerix.fr/modeler/genericModel\"><node id=\"sX\" type=\"scriptTask\"><property><name>script</name>"
				+ "<value>concat($a, 'X')</value></property><property><name>targetRef</name><value>a</value></property></node>"
				+ "<edge id=\"e1\" source=\"sA\" target=\"sX\"/><edge id=\"e2\" source=\"sX\" target=\"join\"/></genericModel>";
		GJaxbModifyRunningProcess modify = new GJaxbModifyRunningProcess();
		modify.setProcessInstanceId(id);
		modify.setAdded(new GJaxbModifyRunningProcess.Added());
		modify.getAdded().setGenericModel(XMLJAXBContext.getInstance().unmarshallDocument(DOMUtil.getInstance().parse(new ByteArrayInputStream(added.getBytes())),
				GJaxbGenericModel.class));
		// Removes transition f4 and the start node; start is already reached, so it is refused.
		modify.getRemovedId().addAll(List.of("f4", "start"));
		GJaxbModifyRunningProcessResponse response = commands.modifyRunningProcess(modify);
		// Applied ids follow processing order (nodes, then edges, then removals), and the single
		// refusal makes accepted false.
		assertEquals(List.of("sX", "e1", "e2", "f4"), response.getApplied());
		assertEquals(List.of("start"), response.getRefused());
		assertFalse(response.isAccepted());
		// The run then finishes with AXB instead of the AB of an unmodified run.
		assertEquals(List.of("AXB"), RunTest.CALLBACKS.poll(5, TimeUnit.SECONDS).getRunSyncResponse().getOutput().getContent());

		modify.setProcessInstanceId("unknown");
		assertThrows(Exception.class, () -> commands.modifyRunningProcess(modify));
	}
}
