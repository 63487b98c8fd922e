// Stand-in for the platform's generated WSDL 1.1 model: the wsdl:definitions root (targetNamespace, services).
package gind.org.xmlsoap.schemas.wsdl;

import jakarta.xml.bind.annotation.*;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the wsdl:definitions root; getService returns the internal list itself, not a copy.
 */
@XmlRootElement(name = "definitions", namespace = GJaxbTDefinitions.WSDL_NS)
@XmlAccessorType(XmlAccessType.FIELD)
public class GJaxbTDefinitions {

    static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

    @XmlAttribute
    private String targetNamespace;
    @XmlElement(namespace = WSDL_NS)
    private List<GJaxbTService> service = new ArrayList<>();

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public List<GJaxbTService> getService() {
        return service;
    }
}
