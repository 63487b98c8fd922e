// Stand-in for the platform's wsdl11 module: the services of a set of WSDL 1.1 definitions.
package fr.belmerix.gind.wsdl11;

import fr.belmerix.gind.marshaller.AbstractManager;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTService;

public class WSDLDefinitionsManager extends AbstractManager<GJaxbTDefinitions> {

    public WSDLDefinitionsManager(GJaxbTDefinitions[] definitions) {
        super(definitions);
    }

    public GJaxbTService[] getServices() {
        return documents.stream().flatMap(d -> d.getService().stream()).toArray(GJaxbTService[]::new);
    }
}
