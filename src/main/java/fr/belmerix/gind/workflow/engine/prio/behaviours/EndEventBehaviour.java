package fr.belmerix.gind.workflow.engine.prio.behaviours;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;

/**
 * BPMN endEvent: the instance is correctly ended; it ends once no other branch runs.
 */
public class EndEventBehaviour extends AbstractBehaviour {

	@Override
	protected boolean execute(Execution exec) {
		// Marks the whole instance, not only this branch. Any outgoing flow is then chosen as
		// usual; with none, the branch finishes.
		exec.setProcessCorrectlyEnded();
		return true;
	}
}
