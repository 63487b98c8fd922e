/*
 * Carries an incoming request: its message, interface and service names, endpoint, URL and XML
 * payload.
 */
package fr.belmerix.gind.workflow.engine.message;

import java.net.URL;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

public class Message {

	private QName messageQName = null;
	private QName interfaceQName = null;
	/**
	 * Its local part is the name Engine.accept uses to look the process up.
	 */
	private QName serviceQName = null;
	private String endpoint = null;
	private URL url = null;
	/**
	 * May be null, in which case Engine sets no "input" variable.
	 */
	private Document payload = null;

	public Message(QName messageQName, String endpoint) {
		this.messageQName = messageQName;
		this.endpoint = endpoint;
	}

	public void setInterfaceQName(QName interfaceQName) {
		this.interfaceQName = interfaceQName;
	}

	public QName getServiceQName() {
		return serviceQName;
	}

	public void setServiceQName(QName serviceQName) {
		this.serviceQName = serviceQName;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public void setURL(URL url) {
		this.url = url;
	}

	public Document getPayload() {
		return payload;
	}

	public void setPayload(Document payload) {
		this.payload = payload;
	}
}
