/*
 * The base of a deployer for one process file extension: it resolves a deployed file's WSDL
 * service into a Resource and names its output variable. undeployAll throws
 * UnsupportedOperationException unless a subclass overrides it.
 */
package fr.belmerix.gind.workflow.engine.services.deployer;

import fr.belmerix.gind.marshaller.AbstractManager;
import fr.belmerix.gind.process.UndeployFault;

import java.io.File;

import javax.xml.namespace.QName;

public abstract class AbstractDeployer {

	public abstract String getExtension();

	public abstract Resource validResource(File processResource, File mainDirectory) throws Exception;

	public abstract String findOutputVariable(Resource rsc, AbstractManager<?> manager, QName serviceQName);

	public void undeployAll() throws UndeployFault {
		throw new UnsupportedOperationException();
	}
}
