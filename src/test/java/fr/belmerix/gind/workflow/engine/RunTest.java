/*
 * Runs deployed processes over raw SOAP posts to the container. The rules process is expected to
 * use a script task and an exclusive gateway, and the parallel process a timer. Setup deploys both
 * processes once for all tests and publishes two CXF callback endpoints, which push every async
 * response into one shared queue. run reports the HTTP status and body as a single string. The
 * container context is changed only inside try/finally, so later tests see the default timeout.
 */
package fr.belmerix.gind.workflow.engine;

import static org.junit.jupiter.api.Assertions.*;

import fr.belmerix.gind.commons.utils.ws.StaticJettyServer;
import fr.belmerix.gind.process.instance.GJaxbSendASyncResponse;
import fr.belmerix.gind.process.instance.ProcessInstanceASyncCallBack;

import jakarta.jws.WebService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RunTest extends WorkflowTestSupport {

	/**
	 * Both callback endpoints feed this queue, so the async test expects one entry per callback
	 * address.
	 */
	static final BlockingQueue<GJaxbSendASyncResponse> CALLBACKS = new LinkedBlockingQueue<>();
	static String rules;
	static String parallel;

	@WebService(endpointInterface = "fr.belmerix.gind.process.instance.ProcessInstanceASyncCallBack")
	public static class CallBack implements ProcessInstanceASyncCallBack {
		@Override
		public void sendASyncResponse(GJaxbSendASyncResponse parameters) {
			CALLBACKS.add(parameters);
		}
	}

	@BeforeAll
	static void init() throws Exception {
		start(Map.of());
		rules = deploy("rules").getEndpointAddress();
		parallel = deploy("parallel").getEndpointAddress();
		StaticJettyServer.getInstance().publish("/cb/ProcessAsyncResponseCallBack", new CallBack());
		// A second callback path lets the async test check that every listed address is called.
		StaticJettyServer.getInstance().publish("/cb2", new CallBack());
	}

	static String run(String address, String input, String type) throws Exception {
		var response = post(address, "", runSync(input, type));
		// Gives, for example, "200 <soap:Envelope…", so that one string match can check both
		// status and body.
		return response.statusCode() + " " + response.body();
	}

	static String sum(int a, int b) {
		return "<v><a>" + a + "</a><b>" + b + "</b></v>";
	}

	@Test
	void scriptTaskAndExclusiveGatewayComputeTheOutput() throws Exception {
		// The test expects sum(1, 2) to take the small branch and give "small 3", and sum(5, 6) to
		// give "big 11". The regex allows an optional prefix and attributes on the output element.
		assertTrue(run(rules, sum(1, 2), "REAL").matches("200 .*<([a-z]+:)?output[^>]*>small 3<.*"));
		assertTrue(run(rules, sum(5, 6), "REAL").contains(">big 11<"));
	}

	@Test
	void errorsComeBackAsFaultsWithWorkflowErrorDetails() throws Exception {
		// The inputs -5 and 1 are expected to fault with details naming unknown-function. The
		// inputs 13 and 0 are expected to end incorrectly, and an unknown payload is also expected
		// to fault.
		String crash = run(rules, sum(-5, 1), "REAL");
		assertTrue(crash.startsWith("500 ") && crash.contains("workflowErrorDetails") && crash.contains("unknown-function"), crash);
		assertTrue(run(rules, sum(13, 0), "REAL").contains("Execution Not Correctly Ended"));
		var other = post(rules, "", "<other/>");
		assertTrue(other.statusCode() == 500 && other.body().contains("workflowErrorDetails"), other.statusCode() + other.body());
		// After all these failures, no execution may still be listed as running.
		assertTrue(container.getEngine().getRunningExecutions().values().stream().allMatch(List::isEmpty));
	}

	@Test
	void parallelBranchesJoinAfterTheTimer() throws Exception {
		long start = System.currentTimeMillis();
		assertTrue(run(parallel, "<v/>", "REAL").contains(">AB<"));
		// The test expects the timer to delay the joined output by at least 1000 ms.
		assertTrue(System.currentTimeMillis() - start >= 1000);
	}

	@Test
	void simulationLongerThanTheTimeoutCrashes() throws Exception {
		// 300 ms is meant to be shorter than the run, so the SIMULATION run should stop on the
		// timeout.
		container.getContext().put("timeout-execution-process", "300");
		try {
			assertTrue(run(parallel, "<v/>", "SIMULATION").contains("Time exceeded !!!"));
		} finally {
			container.getContext().remove("timeout-execution-process");
		}
	}

	@Test
	void runASyncAnswersAtOnceThenCallsBackEachAddress() throws Exception {
		// runASync wraps an ordinary runSync request together with two callback addresses.
		String request = "<i:runASync xmlns:i=\"http://www.gind.belmerix.fr/process/instance\"><i:callbackAddress>" + base
				+ "/cb/ProcessAsyncResponseCallBack</i:callbackAddress><i:callbackAddress>" + base + "/cb2</i:callbackAddress>" + runSync("<v/>", "REAL")
				+ "</i:runASync>";
		long start = System.currentTimeMillis();
		String response = post(parallel, "", request).body();
		// The reply must arrive within 1000 ms, before the timer would fire, so it does not wait
		// for the run.
		assertTrue(System.currentTimeMillis() - start < 1000);
		Matcher id = Pattern.compile("instanceId>([^<]+)<").matcher(response);
		assertTrue(id.find(), response);
		for (int i = 0; i < 2; i++) {
			// After 10 seconds poll gives null, and the test then fails on the next line.
			GJaxbSendASyncResponse callback = CALLBACKS.poll(10, TimeUnit.SECONDS);
			assertEquals(id.group(1), callback.getInstanceId());
			assertEquals(List.of("AB"), callback.getRunSyncResponse().getOutput().getContent());
		}
		// A short pause gives the engine time to drop the finished execution and its threads
		// before the checks below.
		Thread.sleep(200);
		assertTrue(container.getEngine().getRunningExecutions().values().stream().flatMap(List::stream).noneMatch(e -> e.getName().equals(id.group(1))));
		// "pool-" is the name prefix of threads made by the default thread factory of
		// java.util.concurrent.Executors.
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("pool-")));
	}
}
