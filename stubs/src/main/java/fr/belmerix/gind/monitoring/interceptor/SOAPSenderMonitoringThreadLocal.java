// Stand-in for the platform's monitoring module: the monitoring of the messages a process sends (only held here).
package fr.belmerix.gind.monitoring.interceptor;

import fr.belmerix.gind.processmonitoring.ProcessMonitoringItf;

import javax.xml.namespace.QName;

public class SOAPSenderMonitoringThreadLocal {

    private final ProcessMonitoringItf client;
    private final QName processQName;

    public SOAPSenderMonitoringThreadLocal(ProcessMonitoringItf client, QName processQName) {
        this.client = client;
        this.processQName = processQName;
    }
}
