/*
 * Binds a deployed BPMN file to its web service. validResource picks the first WSDL under the
 * deployment directory that declares a service, and records the BPMN file, the WSDL, the service
 * QName and the first port name in a Resource. findOutputVariable reads the name of the first
 * dataOutput of the first ioSpecification in the BPMN.
 */
package fr.belmerix.gind.workflow.engine.prio.deployer;

import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.marshaller.AbstractManager;
import fr.belmerix.gind.workflow.engine.prio.compiler.BPMNCompiler;
import fr.belmerix.gind.workflow.engine.services.deployer.AbstractDeployer;
import fr.belmerix.gind.workflow.engine.services.deployer.Resource;

import java.io.File;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BPMNDeployer extends AbstractDeployer {

	private static final Logger LOG = LoggerFactory.getLogger(BPMNDeployer.class.getName());

	/**
	 * The WSDL 1.1 namespace of the service and port elements.
	 */
	private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

	@Override
	public String getExtension() {
		return "bpmn";
	}

	@Override
	public Resource validResource(File processResource, File mainDirectory) throws Exception {
		// Files without a .wsdl suffix and WSDLs without a service are skipped; the first match
		// wins, in the order that FileUtil.getAllFiles gives.
		for (File file : FileUtil.getAllFiles(mainDirectory)) {
			if (!file.getName().endsWith(".wsdl")) {
				continue;
			}
			Document wsdl = DOMUtil.getInstance().parse(file);
			Element service = (Element) wsdl.getElementsByTagNameNS(WSDL_NS, "service").item(0);
			if (service == null) {
				continue;
			}
			Element port = (Element) service.getElementsByTagNameNS(WSDL_NS, "port").item(0);
			Resource rsc = new Resource();
			rsc.setProcessResource(processResource);
			rsc.setWsdlResource(file);
			rsc.setMainDirectory(mainDirectory);
			rsc.setServiceQName(new QName(wsdl.getDocumentElement().getAttribute("targetNamespace"), service.getAttribute("name")));
			// A service without a port leaves the endpoint name null.
			rsc.setEndpointName(port == null ? null : port.getAttribute("name"));
			LOG.debug("Process {} exposed by service {} (port {}) of {}", processResource, rsc.getServiceQName(), rsc.getEndpointName(), file);
			return rsc;
		}
		// Reached when no WSDL qualifies, so a BPMN deployed without one is rejected.
		throw new Exception("No WSDL file (.wsdl) with a service found in " + mainDirectory);
	}

	@Override
	public String findOutputVariable(Resource rsc, AbstractManager<?> manager, QName serviceQName) {
		Document bpmn = DOMUtil.getInstance().parse(rsc.getProcessResource());
		Element ioSpecification = (Element) bpmn.getElementsByTagNameNS(BPMNCompiler.BPMN_NS, "ioSpecification").item(0);
		Element dataOutput = ioSpecification == null ? null : (Element) ioSpecification.getElementsByTagNameNS(BPMNCompiler.BPMN_NS, "dataOutput").item(0);
		// An absent dataOutput and an empty name both give null.
		return dataOutput == null || dataOutput.getAttribute("name").isEmpty() ? null : dataOutput.getAttribute("name");
	}
}
