/*
 * Builds runtime graphs from a generic model and reads an instance's result. createProcess adds a
 * Node for each model node, with a behaviour chosen by its type, then a Transition for each edge.
 * copy rebuilds the same graph with fresh objects for each instance, and findStartNode gives the
 * node where it begins. getResponse turns the instance's output variable into the content of a run
 * response.
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.process.instance.GJaxbRunSyncResponse;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Process;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The behaviour of a whole process: its generic model, from which the runtime graph is built
 * (at compile time, for each instance, and by hot modifications), and the building of its response.
 */
public class ProcessBehaviour extends AbstractBehaviour {

	/**
	 * The model this graph was built from, reused by copy.
	 */
	private final GJaxbGenericModel processModel;

	public ProcessBehaviour(GJaxbGenericModel processModel) {
		this.processModel = processModel;
	}

	public GJaxbGenericModel getProcessModel() {
		return processModel;
	}

	public static Process createProcess(String name, GJaxbTDefinitions wsdl, GJaxbGenericModel model) throws Exception {
		Process process = new Process(name, wsdl);
		process.behaviour = new ProcessBehaviour(model);
		// Nodes are added first so that every edge finds both its ends in addTransition.
		for (GJaxbNode node : model.getNode()) {
			addNode(process, node);
		}
		for (GJaxbEdge edge : model.getEdge()) {
			addTransition(process, edge);
		}
		return process;
	}

	/**
	 * A copy of the process's graph for one instance, so that a hot modification touches that instance only.
	 */
	public static Process copy(Process process) throws Exception {
		GJaxbGenericModel model = new GJaxbGenericModel();
		// The lists are new but hold the same node and edge model objects. Only the runtime Nodes,
		// Transitions and behaviours are new, which gives each instance, for example, its own
		// parallel-gateway waiting list.
		model.getNode().addAll(((ProcessBehaviour) process.behaviour).getProcessModel().getNode());
		model.getEdge().addAll(((ProcessBehaviour) process.behaviour).getProcessModel().getEdge());
		return createProcess(process.getName(), process.getWsdl(), model);
	}

	public static Node findStartNode(Process process) {
		// The nodes map has no defined order, so with several start events any one may be
		// returned; with none, null is returned.
		return process.getNodes().values().stream().filter(n -> n.getBehaviour() instanceof StartEventBehaviour).findFirst().orElse(null);
	}

	public static Node addNode(Process process, GJaxbNode model) throws Exception {
		// An unknown type fails the whole compile or copy, with the element id in the message.
		AbstractBehaviour behaviour = switch (model.getType()) {
			case "startEvent" -> new StartEventBehaviour();
			case "endEvent" -> new EndEventBehaviour();
			case "scriptTask" -> new ScriptTaskBehaviour(property(model.getProperty(), "script"), property(model.getProperty(), "targetRef"));
			case "exclusiveGateway" -> new ExclusiveGatewayBehaviour();
			case "parallelGateway" -> new ParallelGatewayBehaviour();
			case "intermediateCatchEvent" -> new TimerEventBehaviour(property(model.getProperty(), "timeDuration"));
			default -> throw new Exception("Unsupported BPMN element: " + model.getType() + " (" + model.getId() + ")");
		};
		// A missing name property leaves the name null, and Node.getName then shows the id.
		Node node = new Node(model.getId(), property(model.getProperty(), "name"), behaviour, process);
		process.getNodes().put(node.getId(), node);
		return node;
	}

	public static Transition addTransition(Process process, GJaxbEdge model) throws Exception {
		Node source = process.getNodes().get(model.getSource());
		Node target = process.getNodes().get(model.getTarget());
		// Edges must join nodes that have already been added.
		if (source == null || target == null) {
			throw new Exception("Sequence flow " + model.getId() + " joins an unknown node");
		}
		Transition transition = new Transition(model.getId(), source, target, property(model.getProperty(), "condition"),
				"true".equals(property(model.getProperty(), "default")));
		// Linked at both ends so gateways can count incoming flows and walk outgoing ones.
		source.getOutgoings().add(transition);
		target.getIncomings().add(transition);
		process.getTransitions().put(transition.getId(), transition);
		return transition;
	}

	private static String property(List<GJaxbProperty> properties, String name) {
		GJaxbProperty property = GenericModelHelper.findProperty(name, properties, false);
		// Null when the property is absent.
		return property != null ? property.getValue() : null;
	}

	/**
	 * The response of an ended instance: its output variable's value (a copy of the element, or text).
	 */
	public static GJaxbRunSyncResponse getResponse(Execution execution) throws Exception {
		GJaxbRunSyncResponse response = new GJaxbRunSyncResponse();
		response.setOutput(new GJaxbRunSyncResponse.Output());
		// The variable's name comes from the outputVariable entry of the request context.
		Object value = execution.getVariables().get((String) execution.getContext().get("outputVariable"));
		if (value instanceof Element elmt) {
			// Deep-imported into a new document, so the response holds a copy and later changes to
			// the variable do not reach it.
			response.getOutput().getContent().add(DOMUtil.getInstance().newDocument().importNode(elmt, true));
		} else if (value instanceof org.w3c.dom.Node node) {
			// Other nodes, such as attributes or text, give their text content.
			response.getOutput().getContent().add(node.getTextContent());
		} else if (value instanceof Double d && d == Math.rint(d) && !d.isInfinite()) {
			response.getOutput().getContent().add(String.valueOf(d.longValue()));
		} else if (value != null) {
			// Strings and booleans are written in their string form; a missing variable leaves the
			// output empty.
			response.getOutput().getContent().add(String.valueOf(value));
		}
		return response;
	}
}
