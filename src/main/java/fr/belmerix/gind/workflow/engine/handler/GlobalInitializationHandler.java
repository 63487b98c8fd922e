package fr.belmerix.gind.workflow.engine.handler;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Process;
import fr.belmerix.gind.workflow.engine.message.Message;

/**
 * Called by the engine when it creates and starts the top execution of a process instance.
 */
public interface GlobalInitializationHandler {

    void afterExecutionCreation(Execution exec, Process process, Message msg) throws Exception;

    void beforeExecutionStart(Execution exec, Process process, Message msg) throws Exception;

    /**
     * Called after the execution's thread has started, so the process may already be running.
     */
    void afterExecutionStart(Execution exec, Process process) throws Exception;
}
