// Stand-in for the platform's monitoring module: reports the status changes of a process instance to the monitoring service.
package fr.belmerix.gind.monitoring.interceptor;

import fr.belmerix.gind.eventcommonsdata.GJaxbInstanceInfo;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.processmonitoring.ProcessMonitoringItf;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateProcessInstance;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class SOAPListenerMonitoringThreadLocal {

    private static final Logger LOG = LoggerFactory.getLogger(SOAPListenerMonitoringThreadLocal.class);

    private final ProcessMonitoringItf client;
    private final QName processQName;

    public SOAPListenerMonitoringThreadLocal(ProcessMonitoringItf client, QName processQName) {
        this.client = client;
        this.processQName = processQName;
    }

    /** Sets the status of the monitored instance of that processInstanceId, when the monitoring service knows it. */
    public void handleRequest(QName serviceQName, String endpointName, String operation, String endpointURL, String processName,
            String processInstanceId, String other, String message, GJaxbProcessStatusType status, Document payload, SOAPHeader header)
            throws Exception {
        LOG.debug("{} {}: {}", processQName, processInstanceId, message);
        if (client == null) {
            return;
        }
        GJaxbGetProcessInstance get = new GJaxbGetProcessInstance();
        get.setProcessInstanceId(processInstanceId);
        GJaxbInstanceInfo found = client.getProcessInstance(get).getInstanceInfo();
        if (found != null) {
            GJaxbInstanceInfo info = new GJaxbInstanceInfo();
            info.setId(found.getId());
            info.setProcessInstanceId(processInstanceId);
            info.setStatus(status);
            GJaxbUpdateProcessInstance update = new GJaxbUpdateProcessInstance();
            update.setInstanceInfo(info);
            client.updateProcessInstance(update);
        }
    }
}
