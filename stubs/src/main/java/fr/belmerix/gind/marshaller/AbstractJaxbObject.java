// Stand-in for the platform's marshaller module: base class of every generated JAXB class.
package fr.belmerix.gind.marshaller;

import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;

import jakarta.xml.bind.annotation.*;

import org.w3c.dom.Element;

@XmlTransient
@XmlAccessorType(XmlAccessType.NONE)
public class AbstractJaxbObject {

    public Element getDOMNode() {
        return XMLJAXBContext.getInstance().marshallAnyElement(this).getDocumentElement();
    }
}
