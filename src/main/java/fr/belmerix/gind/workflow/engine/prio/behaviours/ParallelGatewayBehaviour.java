package fr.belmerix.gind.workflow.engine.prio.behaviours;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;

import java.util.ArrayList;
import java.util.List;

/**
 * BPMN parallelGateway: a split takes every outgoing flow; a join waits for a branch on each incoming
 * flow, then goes on in one execution whose parents are the arrived branches.
 */
public class ParallelGatewayBehaviour extends AbstractBehaviour {

	/**
	 * Belongs to one node of one instance's graph copy. Locked because branches arrive on their
	 * own threads.
	 */
	private final List<Execution> arrived = new ArrayList<>();

	@Override
	protected boolean execute(Execution exec) throws Exception {
		if (node.getIncomings().size() <= 1) {
			return true;
		}
		List<Execution> parents;
		synchronized (arrived) {
			arrived.add(exec);
			// Counts arrivals, not distinct flows: two branches on one flow count as two.
			if (arrived.size() < node.getIncomings().size()) {
				exec.finish();
				return false;
			}
			parents = new ArrayList<>(arrived);
			arrived.clear();
		}
		// The join exists before the parents finish, so finishing the last parent does not end the
		// instance.
		Execution join = exec.getTopParent().createJoin(node, parents);
		parents.forEach(Execution::finish);
		selectNextTransitions(join);
		return false;
	}
}
