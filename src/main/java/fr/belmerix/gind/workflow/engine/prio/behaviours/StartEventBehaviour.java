package fr.belmerix.gind.workflow.engine.prio.behaviours;

import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;

/**
 * BPMN startEvent: where the top execution of an instance starts.
 */
public class StartEventBehaviour extends AbstractBehaviour {
}
