/*
 * Lets the engine handle several process formats. Each compiler names the file extension it takes
 * and its deployer, and compiles a file, with its WSDL and extra files, into processes.
 */
package fr.belmerix.gind.workflow.engine.compiler;

import fr.belmerix.gind.workflow.engine.Process;
import fr.belmerix.gind.workflow.engine.services.deployer.AbstractDeployer;

import java.net.URL;

/**
 * Compiles the process files of one extension into runtime processes.
 */
public abstract class AbstractCompiler {

	/**
	 * Compared without regard to case by Engine.findCompiler.
	 */
	public abstract String getExtension();

	public abstract AbstractDeployer getDeployer();

	public abstract Process[] compile(URL process, URL wsdl, String collaborationName, String knowledgeSpaceName, URL[] otherFiles) throws Exception;
}
