package fr.belmerix.gind.workflow.engine.prio.behaviours;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;

import javax.xml.xpath.XPathEvaluationResult;
import javax.xml.xpath.XPathNodes;

/**
 * BPMN scriptTask: its script is an XPath 1.0 expression over the variables; the result goes to the
 * variable named by its dataOutputAssociation's targetRef.
 */
public class ScriptTaskBehaviour extends AbstractBehaviour {

	private final String script;
	private final String targetRef;

	public ScriptTaskBehaviour(String script, String targetRef) {
		this.script = script;
		this.targetRef = targetRef;
	}

	@Override
	protected boolean execute(Execution exec) throws Exception {
		XPathEvaluationResult<?> result = evaluate(exec, script);
		Object value = result.value();
		if (value instanceof XPathNodes nodes) {
			// A node-set keeps only its first node, or the empty string when it is empty.
			// Booleans, numbers and strings are stored as evaluated.
			value = nodes.size() > 0 ? nodes.get(0) : "";
		}
		// Without a targetRef, the result is dropped.
		if (targetRef != null) {
			exec.getVariables().put(targetRef, value);
		}
		return true;
	}
}
