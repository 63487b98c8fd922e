// Stand-in for the platform's monitoring module: CXF client of the process monitoring service.
package fr.belmerix.gind.monitoring.client;

import fr.belmerix.gind.processmonitoring.ProcessMonitoringItf;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

public class ProcessMonitoringClient {

    public static ProcessMonitoringItf createClient(String address) {
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setAddress(address);
        return factory.create(ProcessMonitoringItf.class);
    }
}
