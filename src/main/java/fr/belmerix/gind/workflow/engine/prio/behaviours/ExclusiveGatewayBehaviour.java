/*
 * Picks at most one outgoing flow.
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;

import java.util.List;

/**
 * BPMN exclusiveGateway: the first flow whose condition holds, else the default flow, else none.
 */
public class ExclusiveGatewayBehaviour extends AbstractBehaviour {

	@Override
	protected List<Transition> chooseTransitions(Execution exec) throws Exception {
		// Example: flows [a default, b false, c true] give c. The first holding flow in list order
		// wins and later ones are not evaluated. If none holds, a is taken; with no default flow,
		// the branch finishes.
		Transition defaultTransition = null;
		for (Transition t : node.getOutgoings()) {
			if (t.isDefault()) {
				defaultTransition = t;
			} else if (holds(exec, t)) {
				return List.of(t);
			}
		}
		return defaultTransition != null ? List.of(defaultTransition) : List.of();
	}
}
