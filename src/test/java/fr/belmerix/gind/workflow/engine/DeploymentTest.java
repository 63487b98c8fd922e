/*
 * Exercises deployment through the deployer service: it deploys, runs, looks up, lists, undeploys
 * and redeploys a rules process, rejects bad archives, and reads a deployed service's BPMN as a
 * resource property.
 */
package fr.belmerix.gind.workflow.engine;

import static org.junit.jupiter.api.Assertions.*;

import fr.belmerix.gind.process.GJaxbDeployResult;
import fr.belmerix.gind.process.GJaxbGetProcess;
import fr.belmerix.gind.process.GJaxbListProcesses;
import fr.belmerix.gind.process.GJaxbUndeploy;

import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DeploymentTest extends WorkflowTestSupport {

	@BeforeAll
	static void init() throws Exception {
		start(Map.of());
	}

	@Test
	void deployGetListUndeployAndDeployAgain() throws Exception {
		GJaxbDeployResult result = deploy("rules");
		QName service = new QName("http://test", "RulesService");
		assertEquals(service, result.getServiceQName());
		// Deployment returns the service QName from the WSDL and an endpoint under
		// /process/endpoint/ that answers a run with 200.
		assertEquals(base + "/process/endpoint/RulesPort", result.getEndpointAddress());
		assertEquals(200, post(result.getEndpointAddress(), "", runSync("<v><a>1</a><b>2</b></v>", "REAL")).statusCode());

		GJaxbGetProcess get = new GJaxbGetProcess();
		get.setProcessName(service);
		assertEquals(result.getEndpointAddress(), deployer.getProcess(get).getRequest().getEndpointAddress());
		GJaxbListProcesses list = new GJaxbListProcesses();
		list.setCollaborationName("collab");
		list.setKnowledgeSpaceName("ks");
		// Listing is filtered by collaboration: collab and ks find the service, while another
		// collaboration finds nothing.
		assertTrue(deployer.listProcesses(list).getResult().stream().anyMatch(r -> service.equals(r.getServiceQName())));
		list.setCollaborationName("other");
		assertTrue(deployer.listProcesses(list).getResult().isEmpty());

		GJaxbUndeploy undeploy = new GJaxbUndeploy();
		undeploy.setRequest(result);
		// After undeploy the endpoint answers 404, the registry no longer holds the process, and
		// getProcess returns no request.
		deployer.undeploy(undeploy);
		assertEquals(404, post(result.getEndpointAddress(), "", runSync("<v/>", "REAL")).statusCode());
		assertNull(container.getEngine().getRegistry().findProcess("RulesService"));
		assertNull(deployer.getProcess(get).getRequest());

		assertEquals(service, deploy("rules").getServiceQName());
		// Redeploying the same name works, and undeployAll removes it again.
		container.undeployAll();
		assertNull(deployer.getProcess(get).getRequest());
		assertEquals(404, post(result.getEndpointAddress(), "", runSync("<v/>", "REAL")).statusCode());
	}

	@Test
	void deployWithoutWsdlOrWithAnUnknownFileFails() {
		// Each archive fails one check: no WSDL with a service, no .bpmn process file, and a name
		// that resolves outside the repository.
		assertThrows(Exception.class, () -> deploy("nowsdl", "rules.bpmn"));
		assertThrows(Exception.class, () -> deploy("unknown", "rules.wsdl"));
		assertThrows(Exception.class, () -> deploy("../outside", "rules.bpmn", "rules.wsdl"));
	}

	@Test
	void resourcePropertyOfADeployedServiceIsItsBpmn() throws Exception {
		deploy("parallel");
		String property = "<p:getResourceProperty xmlns:p=\"http://www.gind.belmerix.fr/event/producer\"><arg0 xmlns:t=\"http://test\">t:%s</arg0></p:getResourceProperty>";
		// The resource property of ParallelService is its BPMN document; an unknown service yields
		// a fault.
		String found = post(base + "/WorkflowEngineSubscriber", "", property.formatted("ParallelService")).body();
		assertTrue(found.contains("<process id=\"parallel\""), found);
		assertTrue(post(base + "/WorkflowEngineSubscriber", "", property.formatted("Unknown")).body().contains("Fault"));
	}
}
