/*
 * Checks that deploy and undeploy events reach HTTP consumers as SOAP Notify messages. Setup
 * starts the container with a deploy setting that lists two addresses: this class's /consumer path
 * and an address on port 1. It then registers one raw Jetty handler under both /consumer and
 * /subscriber. That handler queues each request as its path, a space and its body. received drains
 * the shared queue until a message for the wanted consumer and topic arrives.
 */
package fr.belmerix.gind.workflow.engine;

import static org.junit.jupiter.api.Assertions.*;

import fr.belmerix.gind.commons.utils.ws.StaticJettyServer;
import fr.belmerix.gind.process.GJaxbDeployResult;
import fr.belmerix.gind.process.GJaxbSubscribeOnDeploymentService;
import fr.belmerix.gind.process.GJaxbUndeploy;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NotificationTest extends WorkflowTestSupport {

	static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

	@BeforeAll
	static void init() throws Exception {
		// start replaces {base} with the base address, so the first listed consumer is the handler
		// registered below.
		start(Map.of("deploy", "{base}/consumer http://localhost:1/unreachable"));
		Handler consumer = new Handler.Abstract() {
			@Override
			public boolean handle(Request request, Response response, Callback callback) throws Exception {
				RECEIVED.add(request.getHttpURI().getPath() + " " + Content.Source.asString(request));
				callback.succeeded();
				return true;
			}
		};
		StaticJettyServer.getInstance().addHandler("/consumer", consumer);
		StaticJettyServer.getInstance().addHandler("/subscriber", consumer);
	}

	static String received(String consumer, String topic) throws InterruptedException {
		// Each poll waits up to 5 seconds. Non-matching messages, such as ones for another topic
		// or consumer, are dropped, so a test also clears messages that earlier tests left behind.
		for (String notify = RECEIVED.poll(5, TimeUnit.SECONDS); notify != null; notify = RECEIVED.poll(5, TimeUnit.SECONDS)) {
			// The topic must appear as whole element text: ">deploy<" does not match a message
			// whose topic is undeploy.
			if (notify.startsWith(consumer) && notify.contains("Notify") && notify.contains(">" + topic + "<")) {
				return notify;
			}
		}
		// fail never returns normally; its generic return type only lets the call stand in a
		// return statement.
		return fail("no " + topic + " notification to " + consumer);
	}

	@Test
	void aConsumerOfTheSettingsIsNotifiedOfEachDeploy() throws Exception {
		GJaxbDeployResult result = deploy("rules");
		// The trailing space stops the path prefix from matching longer paths that begin with
		// /consumer.
		String notify = received("/consumer ", "deploy");
		assertTrue(notify.contains("RulesService") && notify.contains(result.getEndpointAddress()), notify);
	}

	@Test
	void aSubscriberIsNotifiedOfUndeploy() throws Exception {
		GJaxbSubscribeOnDeploymentService subscribe = new GJaxbSubscribeOnDeploymentService();
		subscribe.setConsumerAddress(base + "/subscriber");
		assertNotNull(deployer.subscribeOnDeploymentService(subscribe));
		GJaxbUndeploy undeploy = new GJaxbUndeploy();
		undeploy.setRequest(deploy("parallel"));
		deployer.undeploy(undeploy);
		assertTrue(received("/subscriber ", "undeploy").contains("ParallelService"));
	}
}
