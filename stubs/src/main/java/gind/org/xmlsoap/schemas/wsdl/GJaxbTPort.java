// Stand-in for the platform's generated WSDL 1.1 model: a wsdl:port (name).
package gind.org.xmlsoap.schemas.wsdl;

import jakarta.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
public class GJaxbTPort {

    @XmlAttribute
    private String name;

    public String getName() {
        return name;
    }
}
