/*
 * Runs the workflow engine under the generic launcher. startRunner creates a new WorkflowContainer
 * and starts it with a settings map. getInfo then prints the container's service addresses and
 * that map, and stopRunner stops the container. getInfo and stopRunner both use the container
 * field, which stays null until startRunner has run.
 */
package fr.belmerix.gind.workflow.engine.launcher;

import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.launcher.AbstractLauncher;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.workflow.engine.WorkflowContainer;

import java.util.HashMap;
import java.util.Map;

public class WFEngineLauncher extends AbstractLauncher {

	private WorkflowContainer engineServer = null;
	private Map<String, Object> map = new HashMap<String, Object>();

	public static void main(String[] args) throws Exception {
		new WFEngineLauncher().run(args);
		System.exit(0); // request threads may still idle
	}

	@Override
	public String getInfo() {
		StringBuffer res = new StringBuffer();
		res.append("Workflow engine.\n");
		res.append("Number of services exposed: " + engineServer.getAllAddresses().size() + "\n");
		res.append("\nList of services:\n");
		for (String address : engineServer.getAllAddresses()) {
			res.append("\t- " + address + "\n");
		}
		if (!map.isEmpty()) {
			res.append("\nConfiguration:\n");
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				res.append("\t" + entry.getKey() + " = " + entry.getValue() + "\n");
			}
		}
		return res.toString();
	}

	@Override
	public String getName() {
		return "Workflow Engine";
	}

	@Override
	public String getPromptName() {
		return "wfe";
	}

	@Override
	public void startRunner(Configuration conf) throws Exception {
		this.engineServer = new WorkflowContainer();
		// Cleared so a second start does not keep properties from an earlier configuration.
		this.map.clear();
		this.map.put("serviceName", "WorkflowEngine");
		// Added after the default, so a serviceName property in the configuration overrides
		// WorkflowEngine.
		this.map.putAll(conf.getProperties());
		this.engineServer.start(this.map, SPIWebServicePrimitives.strictStandAloneMode);
	}

	@Override
	public void stopRunner() throws Exception {
		this.engineServer.stop();
	}

}
