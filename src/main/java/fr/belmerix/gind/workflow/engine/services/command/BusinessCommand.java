/*
 * Callbacks that stop, pause or resume one process instance, each given both its definition id and
 * its instance id.
 */
package fr.belmerix.gind.workflow.engine.services.command;

public interface BusinessCommand {

	public void stop(String processDefinitionId, String processInstanceId);

	public void pause(String processDefinitionId, String processInstanceId);

	public void resume(String processDefinitionId, String processInstanceId);

}
