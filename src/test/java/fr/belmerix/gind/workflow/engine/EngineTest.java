/*
 * Drives the workflow engine both directly and through its command-line launcher. The first test
 * compiles a parallel BPMN process and its WSDL. It sends one message with initialization and
 * termination handlers in the context map, then waits for the run to end. It checks the order of
 * handler calls and that a descendant execution with two parents reached the node "end". The
 * second test runs the launcher twice against a settings file on a free port, first expecting a
 * storage failure, then with a console that types info and quit.
 */
package fr.belmerix.gind.workflow.engine;

import static org.junit.jupiter.api.Assertions.*;

import fr.belmerix.gind.workflow.engine.compiler.AbstractCompiler;
import fr.belmerix.gind.workflow.engine.handler.GlobalInitializationHandler;
import fr.belmerix.gind.workflow.engine.handler.GlobalTerminaisonHandler;
import fr.belmerix.gind.workflow.engine.launcher.WFEngineLauncher;
import fr.belmerix.gind.workflow.engine.message.Message;
import fr.belmerix.gind.workflow.engine.prio.compiler.BPMNCompiler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

class EngineTest {

	@Test
	void handlersAreCalledAtCreationStartAndEndAndTheJoinGoesOnWithBothBranches() throws Exception {
		Engine engine = new Engine(Map.of(), new AbstractCompiler[] { new BPMNCompiler() });
		engine.compile(Path.of("src/test/resources/parallel.bpmn").toUri().toURL(), Path.of("src/test/resources/parallel.wsdl").toUri().toURL(), "c", "k", new URL[0]);
		// The list is thread-safe because the test does not assume the handlers are called on the
		// test thread.
		List<String> calls = new CopyOnWriteArrayList<>();
		GlobalInitializationHandler init = new GlobalInitializationHandler() {
			public void afterExecutionCreation(Execution exec, Process process, Message msg) {
				calls.add("created");
			}

			public void beforeExecutionStart(Execution exec, Process process, Message msg) {
				calls.add("ready");
			}

			public void afterExecutionStart(Execution exec, Process process) {
				calls.add("started");
			}
		};
		// The status is read when the handler runs, so the last entry records the status at
		// termination; the test expects "ended ENDED".
		GlobalTerminaisonHandler end = (exec, process) -> calls.add("ended " + exec.getStatus());
		Message message = new Message(null, "ParallelPort");
		message.setServiceQName(new QName("http://test", "parallel"));
		// The handler lists go in under the keys initializationHandlers and terminaisonHandlers,
		// copied into a HashMap because Map.of gives an immutable map.
		Execution exec = engine.accept(message, new HashMap<>(Map.of("initializationHandlers", List.of(init), "terminaisonHandlers", List.of(end))));
		// Blocks for up to 5000 ms so that the call log and statuses below are read only after the
		// process has finished.
		exec.lockOnEndedProcess(5000);
		assertEquals(List.of("created", "ready", "started", "ended ENDED"), calls);
		assertTrue(exec.isProcessCorrectlyEnded());
		// The join is taken as any descendant execution with exactly two parents, one per parallel
		// branch; orElseThrow fails the test if no branches merged.
		Execution join = Arrays.stream(exec.getAllChildExecutionsRecursively()).filter(e -> e.getParents().size() == 2).findAny().orElseThrow();
		assertEquals("end", join.getCurrentNode().getId());
	}

	@Test
	void launcherStartsTheContainerShowsItsInfoAndQuits() throws Exception {
		int port;
		// Binding port 0 lets the OS choose a free port, and the socket is closed so that the
		// launcher can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Path settings = Files.createTempFile("wfe", ".properties");
		// These settings have no storage entry, so the first run is expected to fail.
		Files.writeString(settings, "port=" + port + "\ngovernance=http://localhost:" + port + "/gov\n");
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed));
			assertTrue(assertThrows(Exception.class, () -> new WFEngineLauncher().run(new String[] { settings.toString() })).getMessage().contains("storage address cannot be null"));
			// Binding and closing the port again throws if the failed run left it bound.
			new ServerSocket(port).close();
			// The storage entry is appended, so the second run sees port, governance and storage.
			Files.writeString(settings, "storage=http://localhost:" + port + "/storage\n", java.nio.file.StandardOpenOption.APPEND);
			// The console gets info, which should print the service addresses checked below, and
			// then quit, so that run can return.
			System.setIn(new ByteArrayInputStream("info\nquit\n".getBytes()));
			new WFEngineLauncher().run(new String[] { settings.toString() });
		} finally {
			// System.in and System.out are JVM-wide, so they are restored even when a run throws.
			System.setIn(in);
			System.setOut(out);
		}
		// The launcher is expected to print "wfe> " as its prompt.
		assertTrue(printed.toString().contains("wfe> "));
		for (String service : List.of("WorkflowEngine_deployerService", "WorkflowEngine_commandService", "WorkflowEngineSubscriber")) {
			assertTrue(printed.toString().contains("http://localhost:" + port + "/" + service), printed.toString());
		}
		// Throws if the launcher still holds the port after quit.
		new ServerSocket(port).close();
	}
}
