/*
 * Each test class calls start once from its @BeforeAll with its own settings, which are merged
 * over defaults that point every external service at paths on the same port. stop then runs after
 * that class's tests. The fields are static and shared by a subclass's tests, so all tests in one
 * class run against one container and one deployer proxy. deploy zips files from
 * src/test/resources and sends them through that proxy. post wraps a body in a SOAP 1.1 envelope
 * and sends it with the JDK HttpClient.
 */
package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.process.DeploymentServicePortType;
import fr.belmerix.gind.process.GJaxbDeploy;
import fr.belmerix.gind.process.GJaxbDeployResult;
import fr.belmerix.gind.standin.StandInServers;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.junit.jupiter.api.AfterAll;

/**
 * Starts a WorkflowContainer and the stand-in servers on one free port; deploys the test processes; posts SOAP.
 */
abstract class WorkflowTestSupport {

	static WorkflowContainer container;
	static String base;
	static DeploymentServicePortType deployer;

	static void start(Map<String, Object> settings) throws Exception {
		int port;
		// Binding port 0 gets a free port from the OS, and closing the socket leaves the port for
		// the container to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		base = "http://localhost:" + port;
		Map<String, Object> conf = new HashMap<>(Map.of("host", "localhost", "port", "" + port, "storage", base + "/storage", "governance", base + "/gov",
				"humantask", base + "/HumanTask", "monitoring-server", base + "/ProcessMonitoring"));
		settings.forEach((key, value) -> conf.put(key, value.toString().replace("{base}", base)));
		container = new WorkflowContainer();
		container.start(conf, SPIWebServicePrimitives.strictStandAloneMode);
		StandInServers.start(port);
		deployer = client(DeploymentServicePortType.class, "/WorkflowEngine_deployerService");
	}

	@AfterAll
	static void stop() throws Exception {
		container.stop();
	}

	static <T> T client(Class<T> type, String path) {
		// Builds a CXF JAX-WS proxy of the given interface bound to base plus path.
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(type);
		factory.setAddress(base + path);
		return type.cast(factory.create());
	}

	static GJaxbDeployResult deploy(String name, String... files) throws Exception {
		File file = File.createTempFile("deploy", ".zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// With no files the zip is written with no entries.
			for (String entry : files) {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(Files.readAllBytes(Path.of("src/test/resources", entry)));
			}
		}
		GJaxbDeploy deploy = new GJaxbDeploy();
		deploy.setName(name);
		deploy.setCollaborationName("collab");
		deploy.setKnowledgeSpaceName("ks");
		deploy.setPackage(new GJaxbDeploy.Package());
		deploy.getPackage().setZip(new DataHandler(new FileDataSource(file)));
		// Only the inner result of the deploy answer is returned.
		return deployer.deploy(deploy).getResponse();
	}

	static GJaxbDeployResult deploy(String process) throws Exception {
		// For example, deploy("rules") sends rules.bpmn and rules.wsdl under the name rules.
		return deploy(process, process + ".bpmn", process + ".wsdl");
	}

	static HttpResponse<String> post(String address, String header, String body) throws Exception {
		// The header and body are inserted unescaped, so they must be well-formed XML; an empty
		// header gives an empty Header element.
		String envelope = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>" + header + "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(address)).header("Content-Type", "text/xml")
				.POST(HttpRequest.BodyPublishers.ofString(envelope)).build(), HttpResponse.BodyHandlers.ofString());
	}

	static String runSync(String input, String type) {
		// input is inserted unescaped as XML; the tests pass REAL or SIMULATION as the type.
		return "<i:runSync xmlns:i=\"http://www.gind.belmerix.fr/process/instance\"><i:executionType>" + type + "</i:executionType><i:input>" + input + "</i:input></i:runSync>";
	}

	static final String MONITORING = "<m:activateMonitoring xmlns:m=\"http://fr.belmerix.gind/\">true</m:activateMonitoring>";
}
