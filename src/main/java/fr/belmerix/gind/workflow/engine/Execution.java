/*
 * Tracks one run of a process copy as a tree of executions. The top execution comes from the
 * public constructor and owns the variables, context, suspended and taken transitions and the end
 * latch. Branches made by createChild and createJoin reach those through top. Behaviours move an
 * execution with next and call finish when a branch is done; once no branch is left unfinished,
 * the top ends. end and crash both go through terminate, which runs the terminaison handlers once
 * and releases the threads waiting in lockOnEndedProcess.
 */
package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;
import fr.belmerix.gind.workflow.engine.handler.GlobalTerminaisonHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A path through a process instance. The top execution is the instance itself: it holds the
 * variables, the request context and the suspended transitions; a split gives it child branches.
 */
public class Execution {

	private static final Logger LOG = LoggerFactory.getLogger(Execution.class.getName());

	public enum Status {
		STARTED, SUSPENDED, ENDED, CRASHED
	}

	/**
	 * A random UUID, also used as the name of the threads that run this execution.
	 */
	private final String name = UUID.randomUUID().toString();
	private volatile Status status = Status.STARTED;
	private final Process process;
	/**
	 * Points to itself on the top execution, so top.x works the same way on every execution.
	 */
	private final Execution top;
	private final List<Execution> parents;
	private final List<Execution> children = new CopyOnWriteArrayList<>();
	/**
	 * Kept per execution, not on top, so a new branch starts with no activity marked.
	 */
	private final Map<AbstractBehaviour, AbstractBehaviour.Status> activityStatus = new ConcurrentHashMap<>();
	private volatile Node currentNode;
	private Throwable exception = null;
	/**
	 * Set only on branches; the top itself is never marked finished.
	 */
	private volatile boolean finished = false;

	// top execution only
	private Map<String, Object> context;
	private final Map<String, Object> variables = new ConcurrentHashMap<>();
	private final Map<Execution, Transition> suspendedTransitions = new ConcurrentHashMap<>();
	private final Set<Transition> takenTransitions = ConcurrentHashMap.newKeySet();
	/**
	 * Counted down once, by terminate. A count of zero means the instance has ended or crashed.
	 */
	private final CountDownLatch ended = new CountDownLatch(1);
	private volatile boolean processCorrectlyEnded = false;

	public Execution(Process process, Node startNode, Map<String, Object> context) {
		this(process, startNode, null, List.of());
		// Set after this(...) because the private constructor has no context parameter. Branches
		// keep null and read the top's context.
		this.context = context;
	}

	private Execution(Process process, Node currentNode, Execution top, List<Execution> parents) {
		this.process = process;
		this.currentNode = currentNode;
		this.top = top != null ? top : this;
		this.parents = parents;
	}

	/**
	 * A new branch of this execution, standing on the same node.
	 */
	public Execution createChild() {
		// The child starts on this node with no activity status. It is listed under this
		// execution, so getAllChildExecutionsRecursively reaches it through its parent.
		Execution child = new Execution(process, currentNode, top, List.of(this));
		children.add(child);
		return child;
	}

	/**
	 * The execution that goes on after a join, with the arrived branches as parents.
	 */
	public Execution createJoin(Node join, List<Execution> arrived) {
		// The arrived branches are copied, so clearing the caller's list later leaves the parents
		// intact.
		Execution child = new Execution(process, join, top, new ArrayList<>(arrived));
		// Marked ENDED so that selectNextTransitions on the join skips execute and goes straight
		// to choosing transitions, instead of waiting at the join again.
		child.activityStatus.put(join.getBehaviour(), AbstractBehaviour.Status.ENDED);
		// Listed under top rather than under a parent, since it has several.
		top.children.add(child);
		return child;
	}

	public String getName() {
		return name;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Map<String, Object> getContext() {
		return top.context;
	}

	public Map<String, Object> getVariables() {
		return top.variables;
	}

	public Execution getTopParent() {
		return top;
	}

	public List<Execution> getParents() {
		return parents;
	}

	/**
	 * Walks depth-first, each child followed by its own descendants; the execution itself is not
	 * included.
	 */
	public Execution[] getAllChildExecutionsRecursively() {
		List<Execution> res = new ArrayList<>();
		for (Execution child : children) {
			res.add(child);
			res.addAll(Arrays.asList(child.getAllChildExecutionsRecursively()));
		}
		return res.toArray(new Execution[0]);
	}

	public Process getProcess() {
		return process;
	}

	public Node getCurrentNode() {
		return currentNode;
	}

	public void next(Transition transition) {
		// Records the transition as taken for the whole instance and drops any suspended
		// transition parked for this branch.
		currentNode = transition.getTarget();
		top.takenTransitions.add(transition);
		top.suspendedTransitions.remove(this);
	}

	public boolean hasTaken(Transition transition) {
		return top.takenTransitions.contains(transition);
	}

	public AbstractBehaviour.Status getActivityStatus(AbstractBehaviour behaviour) {
		return activityStatus.get(behaviour);
	}

	public void setActivityStatus(AbstractBehaviour behaviour, AbstractBehaviour.Status status) {
		activityStatus.put(behaviour, status);
	}

	public Map<Execution, Transition> getSuspendedTransitions() {
		return top.suspendedTransitions;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public void lockOnEndedProcess() throws InterruptedException {
		top.ended.await();
	}

	public void lockOnEndedProcess(int ms) throws InterruptedException {
		top.ended.await(ms, TimeUnit.MILLISECONDS);
	}

	public boolean isProcessCorrectlyEnded() {
		return top.processCorrectlyEnded;
	}

	public void setProcessCorrectlyEnded() {
		top.processCorrectlyEnded = true;
	}

	public boolean isTerminated() {
		return top.status == Status.ENDED || top.status == Status.CRASHED;
	}

	/**
	 * This branch has nothing more to do: the instance ends once no other branch is alive.
	 */
	public void finish() {
		// Locking on top serializes the check across all branches, so two branches finishing
		// together cannot both miss the end.
		synchronized (top) {
			if (this != top) {
				status = Status.ENDED;
				finished = true;
			}
			// a pause marks every branch SUSPENDED, ended ones too: what counts is whether a branch has finished
			boolean alive = Arrays.stream(top.getAllChildExecutionsRecursively()).anyMatch(e -> !e.finished);
			// isTerminated prevents a second end after a crash or an earlier end.
			if (!alive && !isTerminated()) {
				top.end(process);
			}
		}
	}

	public void end(Process process) {
		top.terminate(process, Status.ENDED);
	}

	public void crash(Throwable e) {
		LOG.error("Execution {} crashed on {}", top.name, currentNode != null ? currentNode.getName() : null, e);
		// The branch is marked CRASHED and the exception is kept on both the branch and top, then
		// the whole instance is terminated as crashed.
		status = Status.CRASHED;
		exception = e;
		top.exception = e;
		top.terminate(process, Status.CRASHED);
	}

	@SuppressWarnings("unchecked")
	private synchronized void terminate(Process process, Status status) {
		// Termination happens at most once: a crash after the end, or a second end, returns here
		// without calling the handlers again.
		if (ended.getCount() == 0) {
			return;
		}
		this.status = status;
		// Only the top has a context, and terminate is only called on top, so the handlers come
		// from the request context.
		List<GlobalTerminaisonHandler> handlers = context != null ? (List<GlobalTerminaisonHandler>) context.get("terminaisonHandlers") : null;
		if (handlers != null) {
			for (GlobalTerminaisonHandler handler : handlers) {
				try {
					handler.beforeExecutionEnd(this, process);
				} catch (Exception e) {
					LOG.warn("Terminaison handler failed for {}", name, e);
				}
			}
		}
		ended.countDown();
	}
}
