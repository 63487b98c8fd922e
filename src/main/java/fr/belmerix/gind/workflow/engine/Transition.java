/*
 * A directed edge between two nodes, with an optional condition and a default flag.
 */
package fr.belmerix.gind.workflow.engine;

/**
 * A sequence flow of the runtime graph, with its optional XPath condition.
 */
public class Transition {

	private final String id;
	private final Node source;
	private final Node target;
	/**
	 * Null means no condition, and AbstractBehaviour.holds then treats the flow as holding.
	 */
	private final String condition;
	/**
	 * Read by ExclusiveGatewayBehaviour; the generic choice in AbstractBehaviour ignores it.
	 */
	private final boolean defaultTransition;

	public Transition(String id, Node source, Node target, String condition, boolean defaultTransition) {
		this.id = id;
		this.source = source;
		this.target = target;
		this.condition = condition;
		this.defaultTransition = defaultTransition;
	}

	public String getId() {
		return id;
	}

	public Node getSource() {
		return source;
	}

	public Node getTarget() {
		return target;
	}

	public String getCondition() {
		return condition;
	}

	public boolean isDefault() {
		return defaultTransition;
	}
}
