/*
 * Drives an execution through the graph. selectNextTransitions runs execute once per execution and
 * node, then picks the outgoing transitions. It either finishes the branch, moves the same
 * execution on, or splits it into child executions, one thread each. While the top execution is
 * SUSPENDED, the chosen transitions are parked in its suspended map instead of taken. Conditions
 * and scripts are XPath expressions over the instance variables.
 */
package fr.belmerix.gind.workflow.engine.behaviours;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Transition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathEvaluationResult;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * The behaviour of a node: runs its activity for an execution, then takes the outgoing transitions.
 */
public abstract class AbstractBehaviour {

	public enum Status {
		STARTED, ENDED
	}

	protected Node node = null;

	public void setNode(Node node) {
		this.node = node;
	}

	/**
	 * Runs the activity; false when the activity goes on later by itself (it calls back then) or the branch stops here.
	 */
	protected boolean execute(Execution exec) throws Exception {
		return true;
	}

	/**
	 * The outgoing transitions to take: those without condition or whose condition holds.
	 */
	protected List<Transition> chooseTransitions(Execution exec) throws Exception {
		List<Transition> res = new ArrayList<>();
		for (Transition t : node.getOutgoings()) {
			if (holds(exec, t)) {
				res.add(t);
			}
		}
		return res;
	}

	public void selectNextTransitions(Execution exec) throws Exception {
		if (exec.isTerminated()) {
			return;
		}
		List<Transition> next;
		try {
			// ENDED means the activity already ran for this execution, as on a join execution, so
			// it is not run twice.
			if (!Status.ENDED.equals(exec.getActivityStatus(this))) {
				exec.setActivityStatus(this, Status.STARTED);
				// On a false return the activity status stays STARTED and this call does nothing
				// more.
				if (!execute(exec)) {
					return;
				}
				exec.setActivityStatus(this, Status.ENDED);
			}
			next = chooseTransitions(exec);
		} catch (Exception e) {
			exec.crash(e);
			return;
		}
		// With no transition to take, this branch ends, for example after an end event or when no
		// condition holds.
		if (next.isEmpty()) {
			exec.finish();
			return;
		}
		Execution top = exec.getTopParent();
		List<Execution> branches = new ArrayList<>();
		for (int i = 0; i < next.size(); i++) {
			// A single transition reuses the execution itself. With three transitions, three
			// children are created and the execution becomes their parent.
			branches.add(next.size() == 1 ? exec : exec.createChild());
		}
		for (int i = 0; i < next.size(); i++) {
			Execution branch = branches.get(i);
			Transition t = next.get(i);
			// The status is checked for each transition, so a pause during this loop parks the
			// transitions that remain.
			if (Execution.Status.SUSPENDED.equals(top.getStatus())) {
				branch.setStatus(Execution.Status.SUSPENDED);
				top.getSuspendedTransitions().put(branch, t);
			} else if (branches.size() == 1) {
				take(branch, t);
			} else {
				// Several branches run in parallel, each on its own thread named after its branch.
				new Thread(() -> take(branch, t), branch.getName()).start();
			}
		}
		// A non-top execution that split hands its work to its children and finishes; the top is
		// left alone.
		if (branches.size() > 1 && exec != top) {
			exec.finish();
		}
	}

	private static void take(Execution branch, Transition t) {
		try {
			// A parked branch resumed from the suspended map is set back to STARTED before it
			// moves.
			if (Execution.Status.SUSPENDED.equals(branch.getStatus())) {
				branch.setStatus(Execution.Status.STARTED);
			}
			branch.next(t);
			t.getTarget().getBehaviour().selectNextTransitions(branch);
		} catch (Exception e) {
			branch.crash(e);
		}
	}

	protected static boolean holds(Execution exec, Transition t) throws XPathExpressionException {
		// Evaluated against a fresh empty document, so a condition can only read variables, as in
		// $amount > 100. The result is converted with XPath boolean rules.
		return t.getCondition() == null || (Boolean) xpath(exec).evaluate(t.getCondition(), DOMUtil.getInstance().newDocument(), XPathConstants.BOOLEAN);
	}

	/**
	 * Evaluates an XPath 1.0 expression over the instance's variables ($name).
	 */
	protected static XPathEvaluationResult<?> evaluate(Execution exec, String expression) throws XPathExpressionException {
		return xpath(exec).evaluateExpression(expression, DOMUtil.getInstance().newDocument());
	}

	private static XPath xpath(Execution exec) {
		// A new XPath is made on each call, since its resolver is bound to this instance's
		// variables.
		XPath xpath = XPathFactory.newInstance().newXPath();
		Map<String, Object> variables = exec.getVariables();
		// Only the local part of the variable name is used, so $p:x and $x read the same variable.
		xpath.setXPathVariableResolver(name -> variables.get(name.getLocalPart()));
		return xpath;
	}
}
