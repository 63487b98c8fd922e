// Stand-in for the platform's humantask module: CXF client of the humantask service.
package fr.belmerix.gind.humantask.client;

import fr.belmerix.gind.humantask.Humantask;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

public class HumanTaskClient {

    public static Humantask createClient(String address) {
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setAddress(address);
        return factory.create(Humantask.class);
    }
}
