// Stand-in for the platform's soap-servlet module: Jetty handler turning a POSTed SOAP 1.1 envelope into a SoapReceiver call.
package fr.belmerix.gind.servlet.soap.impl.servlet;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHandler;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.wsdl11.WSDLDefinitionsManager;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.*;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SoapHandler extends Handler.Abstract {

    private static final Logger LOG = LoggerFactory.getLogger(SoapHandler.class);

    private final SoapReceiver receiver;
    private URL url;

    /** service, endpoint and wsdlManager describe the endpoint in the platform; the receiver does the work here. */
    public SoapHandler(SoapReceiver receiver, QName service, String endpoint, WSDLDefinitionsManager wsdlManager) {
        this.receiver = receiver;
    }

    public SoapReceiver getReceiver() {
        return receiver;
    }

    public URL getURL() {
        return url;
    }

    public void setURL(URL url) {
        this.url = url;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        Document envelope;
        try (InputStream in = Request.asInputStream(request)) {
            envelope = DOMUtil.getInstance().parse(in);
        } catch (Exception e) {
            Response.writeError(request, response, callback, 400, "Not a SOAP envelope: " + e.getMessage());
            return true;
        }
        Map<String, Object> context = new HashMap<>();
        context.put("soapHeader", new SOAPHeader(envelope));
        Document payload = SOAPHandler.extractPayload(envelope, false);
        if (payload != null) {
            Element first = payload.getDocumentElement();
            context.put("messageQName", new QName(first.getNamespaceURI(), first.getLocalName()));
            context.put("operation", first.getLocalName());
        }
        Document soapResponse = DOMUtil.getInstance().newDocument();
        try {
            receiver.accept(envelope, context, soapResponse);
        } catch (RuntimeException e) {
            LOG.warn("SOAP receiver failed", e);
            if (soapResponse.getDocumentElement() == null) {
                Document detail = DOMUtil.getInstance().newDocument();
                detail.appendChild(detail.createElement("message")).setTextContent(String.valueOf(e));
                soapResponse.appendChild(soapResponse.importNode(SOAPSender.createSOAPMessageRequest(SOAPHandler.createSoapFault(detail), null).getDocumentElement(), true));
            }
        }
        boolean fault = soapResponse.getElementsByTagNameNS(SOAPHandler.SOAP_NS, "Fault").getLength() > 0;
        response.setStatus(fault ? 500 : 200);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "text/xml; charset=UTF-8");
        Content.Sink.write(response, true, XMLCompactPrinter.print(soapResponse), callback);
        return true;
    }
}
