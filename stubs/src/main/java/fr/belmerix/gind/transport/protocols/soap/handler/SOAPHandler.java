// Stand-in for the platform's soap-transport module: SOAP 1.1 envelope payloads and faults.
package fr.belmerix.gind.transport.protocols.soap.handler;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import javax.xml.XMLConstants;

import org.w3c.dom.*;

public class SOAPHandler {

    public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The body's first element as a Document of its own (keeping the namespaces declared above it); null without one. */
    public static Document extractPayload(Document envelope, boolean unused) {
        Node body = envelope.getElementsByTagNameNS(SOAP_NS, "Body").item(0);
        Element first = null;
        for (Node n = body == null ? null : body.getFirstChild(); n != null && first == null; n = n.getNextSibling()) {
            first = n instanceof Element e ? e : null;
        }
        if (first == null) {
            return null;
        }
        Document payload = DOMUtil.getInstance().newDocument();
        Element root = (Element) payload.importNode(first, true);
        payload.appendChild(root);
        for (Node p = first.getParentNode(); p instanceof Element parent; p = p.getParentNode()) {
            NamedNodeMap attrs = parent.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) && !root.hasAttributeNS(a.getNamespaceURI(), a.getLocalName())) {
                    root.setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue());
                }
            }
        }
        return payload;
    }

    /** A soap:Fault (code Server, string = first line of the detail's text) holding the detail. */
    public static Document createSoapFault(Document detail) {
        Document fault = DOMUtil.getInstance().newDocument();
        Element root = fault.createElementNS(SOAP_NS, "soapenv:Fault");
        fault.appendChild(root);
        root.appendChild(fault.createElementNS(null, "faultcode")).setTextContent("soapenv:Server");
        String text = detail.getDocumentElement().getTextContent().strip();
        root.appendChild(fault.createElementNS(null, "faultstring")).setTextContent(text.lines().findFirst().orElse("Server error"));
        root.appendChild(fault.createElementNS(null, "detail")).appendChild(fault.importNode(detail.getDocumentElement(), true));
        return fault;
    }
}
