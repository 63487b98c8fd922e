/*
 * Applies a change request to one running instance, keeping the runtime graph and its generic
 * model in step. Added nodes go in first, then added edges, then removals, and each item is
 * applied or refused on its own. A removal is allowed only for a node that no execution of the
 * instance has reached, or for a transition the top execution has not taken. The Result lists
 * applied and refused ids in processing order.
 */
package fr.belmerix.gind.workflow.engine.prio.deployer;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.engine.Engine;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Process;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modifies the graph of one running instance: adds nodes and edges, removes the nodes or edges that no
 * branch has run or stands on.
 */
public class HotProcessModifier {

	private static final Logger LOG = LoggerFactory.getLogger(HotProcessModifier.class.getName());

	/**
	 * accepted is true only when nothing was refused, even if some changes went through.
	 */
	public record Result(boolean accepted, List<String> applied, List<String> refused) {
	}

	public static Result modify(Engine engine, String processInstanceId, GJaxbGenericModel added, List<String> removedIds, String collaborationName,
			String knowledgeSpaceName) throws Exception {
		// The instance is found by execution name across all running lists; an unknown id throws
		// before any change is made.
		Execution top = engine.getRunningExecutions().values().stream().flatMap(List::stream).filter(e -> e.getName().equals(processInstanceId)).findAny()
				.orElseThrow(() -> new Exception("Execution not found"));
		Process process = top.getProcess();
		GJaxbGenericModel model = ((ProcessBehaviour) process.behaviour).getProcessModel();
		// The top execution plus all its descendants, so reached sees every branch.
		List<Execution> executions = new ArrayList<>(Arrays.asList(top.getAllChildExecutionsRecursively()));
		executions.add(top);
		List<String> applied = new ArrayList<>();
		List<String> refused = new ArrayList<>();
		if (added != null) {
			// Nodes are added before edges, so an edge may point at a node added by the same
			// request. A duplicate id or a failing addNode is logged and refused while the rest
			// continue.
			for (GJaxbNode node : added.getNode()) {
				try {
					if (process.getNodes().containsKey(node.getId())) {
						throw new Exception("Node already exists: " + node.getId());
					}
					ProcessBehaviour.addNode(process, node);
					// The model is updated only after the runtime graph has accepted the node.
					model.getNode().add(node);
					applied.add(node.getId());
				} catch (Exception e) {
					LOG.warn("Refused: {}", e.getMessage());
					refused.add(node.getId());
				}
			}
			for (GJaxbEdge edge : added.getEdge()) {
				try {
					ProcessBehaviour.addTransition(process, edge);
					model.getEdge().add(edge);
					applied.add(edge.getId());
				} catch (Exception e) {
					LOG.warn("Refused: {}", e.getMessage());
					refused.add(edge.getId());
				}
			}
		}
		// removedIds must not be null, unlike added. Each id is tried first as a node, then as a
		// transition, and refused when neither check passes.
		for (String id : removedIds) {
			Node node = process.getNodes().get(id);
			Transition transition = process.getTransitions().get(id);
			if (node != null && !reached(node, executions)) {
				node.getIncomings().forEach(t -> removeTransition(process, model, t));
				node.getOutgoings().forEach(t -> removeTransition(process, model, t));
				process.getNodes().remove(id);
				model.getNode().removeIf(n -> n.getId().equals(id));
				applied.add(id);
			} else if (transition != null && !top.hasTaken(transition)) {
				removeTransition(process, model, transition);
				applied.add(id);
			} else {
				refused.add(id);
			}
		}
		return new Result(refused.isEmpty(), applied, refused);
	}

	private static boolean reached(Node node, List<Execution> executions) {
		// A node counts as reached when an execution stands on it (same instance) or holds any
		// activity status for its behaviour.
		return executions.stream().anyMatch(e -> e.getCurrentNode() == node || e.getActivityStatus(node.getBehaviour()) != null);
	}

	private static void removeTransition(Process process, GJaxbGenericModel model, Transition transition) {
		// Unlinks both ends, drops the transition from the process map and removes the model edge
		// with the same id.
		transition.getSource().getOutgoings().remove(transition);
		transition.getTarget().getIncomings().remove(transition);
		process.getTransitions().remove(transition.getId());
		model.getEdge().removeIf(e -> e.getId().equals(transition.getId()));
	}
}
