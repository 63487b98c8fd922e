/*
 * A mutable bean describing one deployed process: its BPMN file, WSDL and main directory, the
 * service QName and endpoint, and its collaboration and knowledge space.
 * BPMNDeployer.validResource fills the files, the service QName and the endpoint name. The other
 * fields stay null until their setters are called.
 */
package fr.belmerix.gind.workflow.engine.services.deployer;

import java.io.File;
import java.net.URL;
import java.util.Date;

import javax.xml.namespace.QName;

public class Resource {

	private File processResource;
	private File wsdlResource;
	private File mainDirectory;
	private QName serviceQName;
	/**
	 * The name of the first WSDL port, or null when the service has none.
	 */
	private String endpointName;
	private URL endpointURL;
	/**
	 * Set to the instant this object is constructed, unless it is replaced.
	 */
	private Date deploymentDate = new Date();
	private String collaborationName;
	private String knowledgeSpaceName;

	public File getProcessResource() { return processResource; }
	public void setProcessResource(File processResource) { this.processResource = processResource; }
	public File getWsdlResource() { return wsdlResource; }
	public void setWsdlResource(File wsdlResource) { this.wsdlResource = wsdlResource; }
	public File getMainDirectory() { return mainDirectory; }
	public void setMainDirectory(File mainDirectory) { this.mainDirectory = mainDirectory; }
	public QName getServiceQName() { return serviceQName; }
	public void setServiceQName(QName serviceQName) { this.serviceQName = serviceQName; }
	public String getEndpointName() { return endpointName; }
	public void setEndpointName(String endpointName) { this.endpointName = endpointName; }
	public URL getEndpointURL() { return endpointURL; }
	public void setEndpointURL(URL endpointURL) { this.endpointURL = endpointURL; }
	public Date getDeploymentDate() { return deploymentDate; }
	public void setDeploymentDate(Date deploymentDate) { this.deploymentDate = deploymentDate; }
	public String getCollaborationName() { return collaborationName; }
	public void setCollaborationName(String collaborationName) { this.collaborationName = collaborationName; }
	public String getKnowledgeSpaceName() { return knowledgeSpaceName; }
	public void setKnowledgeSpaceName(String knowledgeSpaceName) { this.knowledgeSpaceName = knowledgeSpaceName; }
}
