// Stand-in for the platform's soap-transport module: builds SOAP 1.1 envelopes.
package fr.belmerix.gind.transport.protocols.soap.handler;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SOAPSender {

    /** An envelope with the header's entries (when given) and the payload in its body. */
    public static Document createSOAPMessageRequest(Document payload, SOAPHeader header) {
        Document doc = DOMUtil.getInstance().newDocument();
        Element envelope = doc.createElementNS(SOAPHandler.SOAP_NS, "soapenv:Envelope");
        doc.appendChild(envelope);
        if (header != null && !header.getHeaders().isEmpty()) {
            Element h = (Element) envelope.appendChild(doc.createElementNS(SOAPHandler.SOAP_NS, "soapenv:Header"));
            for (Map.Entry<QName, String> entry : header.getHeaders().entrySet()) {
                h.appendChild(doc.createElementNS(entry.getKey().getNamespaceURI(), entry.getKey().getLocalPart())).setTextContent(entry.getValue());
            }
        }
        Element body = (Element) envelope.appendChild(doc.createElementNS(SOAPHandler.SOAP_NS, "soapenv:Body"));
        if (payload != null && payload.getDocumentElement() != null) {
            body.appendChild(doc.importNode(payload.getDocumentElement(), true));
        }
        return doc;
    }
}
