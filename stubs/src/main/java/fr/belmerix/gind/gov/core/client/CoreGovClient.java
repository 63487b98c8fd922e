// Stand-in for the platform's governance module: CXF client of the core governance service.
package fr.belmerix.gind.gov.core.client;

import fr.belmerix.gind.gov.core_gov.CoreGov;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

public class CoreGovClient {

    public static CoreGov createClient(String address) {
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setAddress(address);
        return factory.create(CoreGov.class);
    }
}
