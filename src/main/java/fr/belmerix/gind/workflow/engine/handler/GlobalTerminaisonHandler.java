package fr.belmerix.gind.workflow.engine.handler;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Process;

/**
 * Called by the engine when a process instance ends or crashes.
 */
public interface GlobalTerminaisonHandler {

    /**
     * Called once per instance with the top execution, whose status is already final. Exceptions
     * are only logged.
     */
    void beforeExecutionEnd(Execution exec, Process process) throws Exception;
}
