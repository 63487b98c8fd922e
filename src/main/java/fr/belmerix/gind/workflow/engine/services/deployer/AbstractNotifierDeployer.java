/*
 * The contract for announcing the deployment, undeployment and update of a process, and for
 * subscribing a consumer to those announcements; the engine comes in through setEngine.
 */
package fr.belmerix.gind.workflow.engine.services.deployer;

import fr.belmerix.gind.process.GJaxbDeployResult;
import fr.belmerix.gind.process.GJaxbSubscribeOnDeploymentService;
import fr.belmerix.gind.process.GJaxbSubscribeOnDeploymentServiceResponse;
import fr.belmerix.gind.workflow.engine.Engine;

public abstract class AbstractNotifierDeployer {

	/**
	 * Null until setEngine is called; TopicNotifierDeployer reaches the notification manager
	 * through it.
	 */
	protected Engine engine;

	public void setEngine(Engine engine) {
		this.engine = engine;
	}

	public abstract void notifyOnDeploy(GJaxbDeployResult result, String collaborationName, String knowledgeSpaceName) throws Exception;

	public abstract void notifyOnUnDeploy(GJaxbDeployResult result, String collaborationName, String knowledgeSpaceName) throws Exception;

	public abstract void notifyOnUpdate(GJaxbDeployResult result, String collaborationName, String knowledgeSpaceName) throws Exception;

	public abstract GJaxbSubscribeOnDeploymentServiceResponse subscribeOnDeploymentService(GJaxbSubscribeOnDeploymentService request, String collaborationName, String knowledgeSpaceName) throws Exception;
}
