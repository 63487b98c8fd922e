// Stand-in for the platform's generated WSDL 1.1 model: a wsdl:service (name, ports).
package gind.org.xmlsoap.schemas.wsdl;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.*;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB calls afterUnmarshal, which keeps the parent definitions; otherwise findTargetNamespace
 * returns null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GJaxbTService {

    @XmlAttribute
    private String name;
    @XmlElement(namespace = GJaxbTDefinitions.WSDL_NS)
    private List<GJaxbTPort> port = new ArrayList<>();
    @XmlTransient
    private GJaxbTDefinitions definitions;

    public String getName() {
        return name;
    }

    public List<GJaxbTPort> getPort() {
        return port;
    }

    public String findTargetNamespace() {
        return definitions == null ? null : definitions.getTargetNamespace();
    }

    void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        definitions = (GJaxbTDefinitions) parent;
    }
}
