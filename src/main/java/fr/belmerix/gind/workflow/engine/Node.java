/*
 * Holds one graph element: its id, display name and behaviour, plus the flows in and out, which
 * ProcessBehaviour.addTransition fills.
 */
package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A node of the runtime graph of a process: one BPMN element and its behaviour.
 */
public class Node {

	private final String id;
	private final String name;
	private final AbstractBehaviour behaviour;
	private final Process process;
	private final List<Transition> incomings = new CopyOnWriteArrayList<>();
	private final List<Transition> outgoings = new CopyOnWriteArrayList<>();

	public Node(String id, String name, AbstractBehaviour behaviour, Process process) {
		this.id = id;
		this.name = name;
		this.behaviour = behaviour;
		this.process = process;
		// Gives the behaviour its node, so each behaviour object serves a single node; passing it
		// to another node would repoint it.
		behaviour.setNode(this);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		// Falls back to the id when the model had no name property.
		return name != null ? name : id;
	}

	public AbstractBehaviour getBehaviour() {
		return behaviour;
	}

	public Process getProcess() {
		return process;
	}

	public List<Transition> getIncomings() {
		return incomings;
	}

	public List<Transition> getOutgoings() {
		return outgoings;
	}
}
