/*
 * Reports the end of a process to the monitoring listener. A crashed execution is reported as
 * CRASHED at once, even if other branches are still active. Otherwise ENDED is reported only when
 * stillRunning finds no other execution in the same workflow still STARTED, so the report comes
 * from the last branch to finish.
 */
package fr.belmerix.gind.workflow.engine.handlers;

import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.monitoring.interceptor.SOAPListenerMonitoringThreadLocal;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.handler.GlobalTerminaisonHandler;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public class MonitoringTerminaisonHandler implements GlobalTerminaisonHandler {

    private SOAPListenerMonitoringThreadLocal listener = null;

    public MonitoringTerminaisonHandler(SOAPListenerMonitoringThreadLocal listener) {
        this.listener = listener;
    }

    @Override
    public void beforeExecutionEnd(Execution exec, fr.belmerix.gind.workflow.engine.Process process) throws Exception {
        // A null process skips the report as well as a null listener.
        if ((this.listener != null) && (process != null)) {
            GJaxbProcessStatusType processStatus = GJaxbProcessStatusType.ENDED;
            if (Execution.Status.CRASHED.equals(exec.getStatus())) {
                processStatus = GJaxbProcessStatusType.CRASHED;
            } else if (stillRunning(exec)) {
                return;
            }
            listener.handleRequest((QName) exec.getContext().get("serviceQName"), (String) exec.getContext().get("endpointName"),
                    (String) exec.getContext().get("operation"), exec.getContext().get("endpointURL").toString(), process.getName(),
                    exec.getTopParent().getName(), null, "EndEvent => " + processStatus, processStatus, null,
                    (SOAPHeader) exec.getContext().get("soapHeader"));
        }
    }

    /**
     * True when the top-level execution is still STARTED, or when any execution under it that is
     * neither this one nor one of its ancestors is STARTED. For example, top T has branches A and
     * B: when A ends while B is STARTED the result is true; when B ends and A is no longer STARTED
     * it is false.
     */
    private static boolean stillRunning(Execution exec) {
        // if there is a "main" execution: 
        if (exec != exec.getTopParent()) {
            // if "main" is still running
            if (Execution.Status.STARTED.equals(exec.getTopParent().getStatus())) {
                return true;
            }
        }

        // other mechanism to detect possible sibling parallel workflow-branches that are still running

        Set<Execution> ancestors = new HashSet<>();
        // Breadth-first walk upward through getParents; the set makes each execution visit once,
        // even when branches merge and share parents.
        Deque<Execution> todo = new ArrayDeque<Execution>(List.of(exec));
        while (!todo.isEmpty()) {
            Execution e = todo.poll();
            if (ancestors.add(e)) {
                todo.addAll(e.getParents());
            }
        }

        // Ancestors are excluded because they are normally still STARTED while a child is ending,
        // and must not hold back the report.
        for (Execution other : Arrays.asList(exec.getTopParent().getAllChildExecutionsRecursively())) {
            if (!ancestors.contains(other) && Execution.Status.STARTED.equals(other.getStatus())) {
                return true;
            }
        }

        return false;
    }

}
