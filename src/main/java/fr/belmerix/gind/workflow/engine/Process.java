/*
 * Holds a process's graph, with nodes and transitions keyed by id, plus its WSDL definitions. It
 * also holds the ProcessBehaviour whose model ProcessBehaviour.copy rebuilds the graph from.
 */
package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A deployed process (or the graph copy of one of its instances): its nodes and transitions by id.
 */
public class Process {

	private String name = null;
	private GJaxbTDefinitions wsdl = null;
	/**
	 * Set by ProcessBehaviour.createProcess; copy casts it to ProcessBehaviour.
	 */
	public AbstractBehaviour behaviour = null;
	private final Map<String, Node> nodes = new ConcurrentHashMap<>();
	private final Map<String, Transition> transitions = new ConcurrentHashMap<>();

	public Process(String name, GJaxbTDefinitions wsdl) {
		this.name = name;
		this.wsdl = wsdl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// The registry finds processes by this name, so renaming changes which messages reach the
		// process.
		this.name = name;
	}

	public GJaxbTDefinitions getWsdl() {
		return wsdl;
	}

	public Map<String, Node> getNodes() {
		return nodes;
	}

	public Map<String, Transition> getTransitions() {
		return transitions;
	}

	public GJaxbNode getModel() {
		// Builds a new single-node model on each call, with the name as both the id and the "name"
		// property.
		GJaxbNode node = new GJaxbNode();
		node.setId(name);
		node.setType("process");
		GJaxbProperty property = new GJaxbProperty();
		property.setName("name");
		property.setValue(name);
		node.getProperty().add(property);
		return node;
	}
}
