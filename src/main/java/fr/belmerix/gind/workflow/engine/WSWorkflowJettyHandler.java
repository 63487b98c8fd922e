/*
 * Dispatches HTTP requests that reach the workflow services base path to per-endpoint SOAP
 * handlers. The container adds one SoapHandler per deployed process, keyed by endpoint name, and
 * removes it when the endpoint goes away. handle picks the handler whose name ends the request
 * target and fails with a ServletException when none does.
 */
package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.servlet.soap.impl.servlet.SoapHandler;
import fr.belmerix.gind.wsdl11.WSDLDefinitionsManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.transport.http_jetty.JettyHTTPHandler;
import org.eclipse.jetty.server.Request;

public class WSWorkflowJettyHandler extends JettyHTTPHandler {

   /**
    * Keyed by endpoint name, so adding under an existing name replaces the previous handler.
    */
   private Map<String, SoapHandler> soapHandlers = Collections.synchronizedMap(new HashMap<String, SoapHandler>());

   public WSWorkflowJettyHandler(WSContainer container) {
      super(container.getJettyHttpDestination(), true);
   }

   public SoapHandler addSoapHandler(WSWorkflowProcess receiver, WSDLDefinitionsManager wsdlManager) {
      SoapHandler soapHandler = new SoapHandler(receiver, receiver.getServiceQName(), receiver.getEndpointName(), wsdlManager);
      soapHandlers.put(receiver.getEndpointName(), soapHandler);
      return soapHandler;
   }

   public void removeSoapHandler(String endpointName) {
      soapHandlers.remove(endpointName);
   }
   
   public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
         SoapHandler sp = findSoapHandler(target);
         if (sp != null) { // delegate to the handler of the matching endpoint
            try {
               sp.handle(target, baseRequest, request, response);
            }  catch (Throwable e) {
        	// Errors from the endpoint's handler are printed and then rethrown unchanged.
        	e.printStackTrace();
        	throw e;
            }

         } else {
            throw new ServletException("Impossible to find endpoint with this target: " + target);
         }

   }

   public SoapHandler findSoapHandler(String target) {
      for (Map.Entry<String, SoapHandler> handler : soapHandlers.entrySet()) {
         String endpointName = handler.getKey();
         // Matches on the path suffix, so target /services/Order selects endpoint Order. When
         // several names match, the one returned depends on HashMap iteration order.
         if (target.endsWith("/" + endpointName)) {
            return handler.getValue();
         }
      }
      return null;
   }

}
