/*
 * Delivers an asynchronous process result to a callback address as a SOAP request.
 * sendASyncResponse marshals the response, wraps it in a SOAP envelope and posts it with the JDK
 * HTTP client. createClient offers a JAX-WS proxy built by CXF for the same interface.
 */
package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.process.instance.GJaxbSendASyncResponse;
import fr.belmerix.gind.process.instance.ProcessInstanceASyncCallBack;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class ProcessInstanceASyncCallBackClient implements ProcessInstanceASyncCallBack {

	private static final Logger LOG = LoggerFactory.getLogger(ProcessInstanceASyncCallBackClient.class.getName());

	/**
	 * One client serves all instances and is shared across threads.
	 */
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	private final String address;

	public ProcessInstanceASyncCallBackClient(String address) {
		this.address = address;
	}

	public static ProcessInstanceASyncCallBack createClient(String address) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(ProcessInstanceASyncCallBack.class);
		factory.setAddress(address);
		// Returns a CXF proxy, not an instance of this class.
		return (ProcessInstanceASyncCallBack) factory.create();
	}

	@Override
	public void sendASyncResponse(GJaxbSendASyncResponse parameters) {
		HttpResponse<String> response;
		try {
			Document envelope = SOAPSender.createSOAPMessageRequest(XMLJAXBContext.getInstance().marshallAnyElement(parameters), null);
			// A SOAP 1.1 style POST, with an XML content type and an empty quoted SOAPAction
			// header.
			HttpRequest request = HttpRequest.newBuilder(URI.create(address)).header("Content-Type", "text/xml; charset=UTF-8").header("SOAPAction", "\"\"")
					.POST(HttpRequest.BodyPublishers.ofString(XMLCompactPrinter.print(envelope))).build();
			response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
		} catch (Exception e) {
			// Marshalling, connection and interruption failures all surface as one unchecked
			// exception naming the address.
			throw new RuntimeException("Impossible to send the asynchronous response to " + address, e);
		}
		// Integer division keeps the hundreds digit: 204 / 100 = 2 counts as success, while 500 /
		// 100 = 5 is logged with the body. A failing status is only logged, not thrown.
		if (response.statusCode() / 100 != 2) {
			LOG.error("Callback {} answered {}: {}", address, response.statusCode(), response.body());
		} else {
			LOG.debug("Asynchronous response {} sent to {}", parameters.getInstanceId(), address);
		}
	}
}
