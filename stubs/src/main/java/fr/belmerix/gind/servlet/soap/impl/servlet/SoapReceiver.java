// Stand-in for the platform's soap-servlet module: what a SoapHandler hands the SOAP requests to.
package fr.belmerix.gind.servlet.soap.impl.servlet;

import java.util.Map;

import org.w3c.dom.Document;

public interface SoapReceiver {

    void accept(Document soapRequest, Map<String, Object> context, Document soapResponse);
}
