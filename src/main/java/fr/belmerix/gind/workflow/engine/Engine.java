/*
 * Turns process files into runtime processes and starts one instance per incoming message. compile
 * picks an AbstractCompiler by the file's extension and adds every process it returns to the
 * Registry. accept looks a process up by the local part of the message's service name and builds a
 * private copy of its graph. It puts the first element of the request's input into the variable
 * "input", records the execution under the deployed process and runs the start node on a new
 * thread. Initialization handlers taken from the context are called around that start, in three
 * rounds.
 */
package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.event.producer.NotificationManagerImpl;
import fr.belmerix.gind.workflow.engine.compiler.AbstractCompiler;
import fr.belmerix.gind.workflow.engine.handler.GlobalInitializationHandler;
import fr.belmerix.gind.workflow.engine.message.Message;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The workflow engine: compiles and registers processes, and runs an instance of one per accepted message.
 */
public class Engine {

	private static final Logger LOG = LoggerFactory.getLogger(Engine.class.getName());

	private final Map<String, Object> configuration;
	private final AbstractCompiler[] compilers;
	private final Registry registry = new Registry();
	/**
	 * Keyed by the deployed process, not by the per-instance copy, so all instances of one process
	 * share a list. The lists are copy-on-write, so they can be read while accept adds to them.
	 */
	private final Map<Process, List<Execution>> runningExecutions = new ConcurrentHashMap<>();
	private NotificationManagerImpl notificationManager = null;

	public Engine(Map<String, Object> configuration, AbstractCompiler[] compilers) {
		this.configuration = configuration;
		this.compilers = compilers;
	}

	public Map<String, Object> getConfiguration() {
		return configuration;
	}

	public NotificationManagerImpl getNotificationManager() {
		return notificationManager;
	}

	public void setNotificationManager(NotificationManagerImpl notificationManager) {
		this.notificationManager = notificationManager;
	}

	public String[] getExtensions() {
		String[] res = new String[compilers.length];
		for (int i = 0; i < compilers.length; i++) {
			res[i] = compilers[i].getExtension();
		}
		return res;
	}

	public AbstractCompiler findCompiler(String extension) {
		for (AbstractCompiler compiler : compilers) {
			// The match ignores case, so a compiler for "bpmn" also takes "BPMN". With several
			// compilers for one extension, the first in the array wins.
			if (compiler.getExtension().equalsIgnoreCase(extension)) {
				return compiler;
			}
		}
		throw new IllegalArgumentException("No compiler for extension: " + extension);
	}

	public Process[] compile(URL process, URL wsdl, String collaborationName, String knowledgeSpaceName, URL[] otherFiles) throws Exception {
		// An unknown extension throws here, before anything is registered.
		Process[] processes = findCompiler(FileUtil.getExtension(process.getPath())).compile(process, wsdl, collaborationName, knowledgeSpaceName, otherFiles);
		for (Process p : processes) {
			registry.processes.add(p);
		}
		return processes;
	}

	public Registry getRegistry() {
		return registry;
	}

	public Map<Process, List<Execution>> getRunningExecutions() {
		return runningExecutions;
	}

	public void deleteRunningExecution(Execution execution) {
		// The execution's process is not known here, so every list is searched; lists that do not
		// hold it are left unchanged.
		for (List<Execution> executions : runningExecutions.values()) {
			executions.remove(execution);
		}
	}

	@SuppressWarnings("unchecked")
	public Execution accept(Message message, Map<String, Object> context) throws Exception {
		// Lookup uses the local part only, so services with the same local name in different
		// namespaces reach the same process.
		Process deployed = registry.findProcess(message.getServiceQName().getLocalPart());
		if (deployed == null) {
			throw new Exception("No process deployed for service: " + message.getServiceQName());
		}
		// Each instance runs on its own graph, built afresh from the deployed model, so per-node
		// state such as a gateway's waiting list is not shared between instances.
		Process process = ProcessBehaviour.copy(deployed);
		Execution execution = new Execution(process, ProcessBehaviour.findStartNode(process), context);
		Element input = findInput(message);
		if (input != null) {
			execution.getVariables().put("input", input);
		}
		// Registered before the handlers run and before the thread starts, so it shows in
		// getRunningExecutions while it runs.
		runningExecutions.computeIfAbsent(deployed, p -> new CopyOnWriteArrayList<>()).add(execution);

		// With no "initializationHandlers" entry an empty list is used, and the three rounds do
		// nothing.
		List<GlobalInitializationHandler> handlers = (List<GlobalInitializationHandler>) context.getOrDefault("initializationHandlers", List.of());
		for (GlobalInitializationHandler handler : handlers) {
			handler.afterExecutionCreation(execution, process, message);
		}
		for (GlobalInitializationHandler handler : handlers) {
			handler.beforeExecutionStart(execution, process, message);
		}
		// The start node runs on a thread named after the execution, so accept returns without
		// waiting. Any exception there, including the one raised when no start node exists,
		// crashes the execution instead of reaching the caller.
		new Thread(() -> {
			try {
				execution.getCurrentNode().getBehaviour().selectNextTransitions(execution);
			} catch (Exception e) {
				execution.crash(e);
			}
		}, execution.getName()).start();
		// Runs after the thread start, so the execution may already be running, or even ended,
		// when these handlers see it.
		for (GlobalInitializationHandler handler : handlers) {
			handler.afterExecutionStart(execution, process);
		}
		LOG.debug("Execution {} of {} started", execution.getName(), process.getName());
		return execution;
	}

	/**
	 * The first element inside the request's input element (runSync/input/*, also inside runASync).
	 */
	private static Element findInput(Message message) {
		if (message.getPayload() == null) {
			return null;
		}
		// Takes the first element named input, in any namespace and at any depth, in document
		// order.
		NodeList inputs = message.getPayload().getElementsByTagNameNS("*", "input");
		if (inputs.getLength() > 0) {
			// Text and comment children are skipped: for <input> <order/></input> the result is
			// <order/>. An input with no element child gives null.
			for (Node child = inputs.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element) {
					return (Element) child;
				}
			}
		}
		return null;
	}

	/**
	 * The registered processes, found by their current name.
	 */
	public static class Registry {

		private final List<Process> processes = new CopyOnWriteArrayList<>();

		public Process findProcess(String name) {
			for (Process process : processes) {
				// The name must match exactly, case included. If two processes share a name, the
				// one registered first is found.
				if (process.getName().equals(name)) {
					return process;
				}
			}
			return null;
		}

		public void removeProcess(Process process) {
			processes.remove(process);
		}
	}
}
