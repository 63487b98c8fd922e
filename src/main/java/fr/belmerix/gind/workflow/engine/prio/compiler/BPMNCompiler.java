/*
 * Turns a BPMN 2.0 document into runtime processes. compile reads the WSDL definitions with JAXB
 * and the BPMN with DOM, then builds one Process for each process element found anywhere in the
 * document. toModel maps the direct children of a process to a generic model: sequence flows
 * become edges, and events, tasks and gateways become nodes with properties.
 * ProcessBehaviour.createProcess then builds the runtime graph from that model. text and findById
 * read nested values and resolve a flow's source element.
 */
package fr.belmerix.gind.workflow.engine.prio.compiler;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.engine.Process;
import fr.belmerix.gind.workflow.engine.compiler.AbstractCompiler;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;
import fr.belmerix.gind.workflow.engine.prio.deployer.BPMNDeployer;
import fr.belmerix.gind.workflow.engine.services.deployer.AbstractDeployer;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Compiles a BPMN 2.0 file: each process becomes a generic model (a node per element, an edge per
 * sequenceFlow), then a runtime graph.
 */
public class BPMNCompiler extends AbstractCompiler {

	/**
	 * The lookups by tag name below only match elements in this namespace; BPMNDeployer reuses the
	 * constant.
	 */
	public static final String BPMN_NS = "http://www.omg.org/spec/BPMN/20100524/MODEL";

	private final BPMNDeployer deployer = new BPMNDeployer();

	@Override
	public String getExtension() {
		return "bpmn";
	}

	@Override
	public AbstractDeployer getDeployer() {
		return deployer;
	}

	@Override
	public Process[] compile(URL process, URL wsdl, String collaborationName, String knowledgeSpaceName, URL[] otherFiles) throws Exception {
		GJaxbTDefinitions definitions = XMLJAXBContext.getInstance().unmarshallDocument(wsdl, GJaxbTDefinitions.class);
		Element root;
		// The stream is closed as soon as the DOM is parsed.
		try (InputStream in = process.openStream()) {
			root = DOMUtil.getInstance().parse(in).getDocumentElement();
		}
		List<Process> res = new ArrayList<>();
		NodeList processes = root.getElementsByTagNameNS(BPMN_NS, "process");
		for (int i = 0; i < processes.getLength(); i++) {
			Element elmt = (Element) processes.item(i);
			// Each process element yields one Process, in document order, named by its id
			// attribute.
			res.add(ProcessBehaviour.createProcess(elmt.getAttribute("id"), definitions, toModel(elmt)));
		}
		return res.toArray(new Process[0]);
	}

	/**
	 * Only direct children of the process are read, so elements nested deeper produce nothing.
	 * Children that are neither sequence flows nor match the node rule, such as dataObject, are
	 * skipped.
	 */
	private static GJaxbGenericModel toModel(Element process) {
		GJaxbGenericModel model = new GJaxbGenericModel();
		for (Node child = process.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!(child instanceof Element elmt)) {
				continue;
			}
			String type = elmt.getLocalName();
			if (type.equals("sequenceFlow")) {
				GJaxbEdge edge = new GJaxbEdge();
				edge.setId(elmt.getAttribute("id"));
				edge.setSource(elmt.getAttribute("sourceRef"));
				edge.setTarget(elmt.getAttribute("targetRef"));
				// The condition comes from the first conditionExpression below the flow, trimmed;
				// a flow without one gets no condition property.
				setProperty(edge.getProperty(), "condition", text(elmt, "conditionExpression"));
				// The flow is flagged default when its source element's default attribute names
				// it: a gateway with default="f3" flags flow f3. findById scans the children again
				// for each flow.
				Element source = findById(process, edge.getSource());
				if (source != null && edge.getId().equals(source.getAttribute("default"))) {
					setProperty(edge.getProperty(), "default", "true");
				}
				model.getEdge().add(edge);
			} else if (type.endsWith("Event") || type.endsWith("Task") || type.endsWith("Gateway") || type.equals("task")) {
				GJaxbNode node = new GJaxbNode();
				node.setId(elmt.getAttribute("id"));
				node.setType(type);
				// getAttribute returns an empty string when the attribute is absent, so this check
				// leaves an unnamed node without a name property.
				setProperty(node.getProperty(), "name", elmt.hasAttribute("name") ? elmt.getAttribute("name") : null);
				setProperty(node.getProperty(), "script", text(elmt, "script"));
				// Reads the first targetRef inside the first dataOutputAssociation.
				setProperty(node.getProperty(), "targetRef", text(elmt, "dataOutputAssociation", "targetRef"));
				setProperty(node.getProperty(), "timeDuration", text(elmt, "timeDuration"));
				model.getNode().add(node);
			}
		}
		return model;
	}

	/**
	 * Null values are skipped, so missing BPMN content leaves no property at all rather than an
	 * empty one.
	 */
	private static void setProperty(List<fr.belmerix.gind.modeler.genericmodel.GJaxbProperty> properties, String name, String value) {
		if (value != null) {
			GenericModelHelper.findProperty(name, properties, true).setValue(value);
		}
	}

	/**
	 * Follows path one local name at a time, taking the first descendant match at any depth below
	 * the current element. It returns null as soon as a step finds nothing, otherwise the trimmed
	 * text: text(elmt, "dataOutputAssociation", "targetRef") reads the targetRef of the first
	 * association.
	 */
	private static String text(Element elmt, String... path) {
		for (String localName : path) {
			NodeList found = elmt.getElementsByTagNameNS(BPMN_NS, localName);
			if (found.getLength() == 0) {
				return null;
			}
			elmt = (Element) found.item(0);
		}
		return elmt.getTextContent().trim();
	}

	/**
	 * A linear scan of the process's direct children; it returns null when no child has that id.
	 */
	private static Element findById(Element process, String id) {
		for (Node child = process.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element elmt && id.equals(elmt.getAttribute("id"))) {
				return elmt;
			}
		}
		return null;
	}
}
