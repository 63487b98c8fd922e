/*
 * Reports a process's start-up to the monitoring listener at three moments: CREATED after the
 * execution is created and READY before it starts, both carrying the request payload, then RUNNING
 * after it starts with no payload. Each report takes serviceQName, endpointName, operation,
 * endpointURL and soapHeader from the execution's context and names the top-level execution. A
 * null listener turns every callback into a no-op.
 */
package fr.belmerix.gind.workflow.engine.handlers;

import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.monitoring.interceptor.SOAPListenerMonitoringThreadLocal;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.handler.GlobalInitializationHandler;
import fr.belmerix.gind.workflow.engine.message.Message;

import javax.xml.namespace.QName;

public class MonitoringInitializationHandler implements GlobalInitializationHandler {

    /**
     * May be null, for instance when the container has no monitoring server configured.
     */
    private SOAPListenerMonitoringThreadLocal listener = null;

    public MonitoringInitializationHandler(SOAPListenerMonitoringThreadLocal listener) {
        this.listener = listener;
    }

    @Override
    public void afterExecutionCreation(Execution exec, fr.belmerix.gind.workflow.engine.Process process, Message msg) throws Exception {
        // These checks only run when assertions are enabled. The context must also hold
        // "endpointURL", since toString is called on it unconditionally.
        assert exec != null;
        assert exec.getContext() != null;
        assert exec.getTopParent() != null;
        if (this.listener != null) {
            listener.handleRequest((QName) exec.getContext().get("serviceQName"), (String) exec.getContext().get("endpointName"),
                    (String) exec.getContext().get("operation"), exec.getContext().get("endpointURL").toString(), process.getName(),
                    exec.getTopParent().getName(), null, "StartEvent => CREATED", GJaxbProcessStatusType.CREATED, msg.getPayload(),
                    (SOAPHeader) exec.getContext().get("soapHeader"));
        }
    }

    @Override
    public void beforeExecutionStart(Execution exec, fr.belmerix.gind.workflow.engine.Process process, Message msg) throws Exception {
        assert exec != null;
        assert exec.getContext() != null;
        assert exec.getTopParent() != null;
        if (this.listener != null) {
            listener.handleRequest((QName) exec.getContext().get("serviceQName"), (String) exec.getContext().get("endpointName"),
                    (String) exec.getContext().get("operation"), exec.getContext().get("endpointURL").toString(), process.getName(),
                    exec.getTopParent().getName(), null, "StartEvent => READY", GJaxbProcessStatusType.READY, msg.getPayload(),
                    (SOAPHeader) exec.getContext().get("soapHeader"));
        }
    }

    @Override
    public void afterExecutionStart(Execution exec, fr.belmerix.gind.workflow.engine.Process process) throws Exception {
        assert exec != null;
        assert exec.getContext() != null;
        assert exec.getTopParent() != null;
        if (this.listener != null) {
            // No payload is sent here, unlike the CREATED and READY reports.
            listener.handleRequest((QName) exec.getContext().get("serviceQName"), (String) exec.getContext().get("endpointName"),
                    (String) exec.getContext().get("operation"), exec.getContext().get("endpointURL").toString(), process.getName(),
                    exec.getTopParent().getName(), null, "StartEvent => RUNNING", GJaxbProcessStatusType.RUNNING, null,
                    (SOAPHeader) exec.getContext().get("soapHeader"));
        }
    }

}
