// Stand-in for the platform's soap-transport module: the header entries of a SOAP 1.1 envelope.
package fr.belmerix.gind.transport.protocols.soap.handler;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.*;

public class SOAPHeader {

    private final Map<QName, String> headers = new LinkedHashMap<>();

    /** Reads the entries of the envelope's soap:Header. */
    public SOAPHeader(Document envelope) {
        Node header = envelope.getElementsByTagNameNS(SOAPHandler.SOAP_NS, "Header").item(0);
        for (Node n = header == null ? null : header.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                headers.put(new QName(e.getNamespaceURI(), e.getLocalName()), e.getTextContent());
            }
        }
    }

    /** Header entry QName -> its text. */
    public Map<QName, String> getHeaders() {
        return headers;
    }
}
