/*
 * Publishes deployment results as notifications. Each notify method marshals the GJaxbDeployResult
 * and sends it on every topic in the engine's topic set whose local name is deploy, undeploy or
 * update. topics() rebuilds the topic list from the notification manager on each call, and
 * subscribeOnDeploymentService subscribes the consumer address to all of those topics.
 */
package fr.belmerix.gind.workflow.engine.prio.deployer;

import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.event.producer.NotificationManagerImpl;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.process.GJaxbDeployResult;
import fr.belmerix.gind.process.GJaxbSubscribeOnDeploymentService;
import fr.belmerix.gind.process.GJaxbSubscribeOnDeploymentServiceResponse;
import fr.belmerix.gind.workflow.engine.services.deployer.AbstractNotifierDeployer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/** Publishes deployments on the deploy / undeploy / update topics of DeployTopicSet.xml. */
public class TopicNotifierDeployer extends AbstractNotifierDeployer {

	private static final Logger LOG = LoggerFactory.getLogger(TopicNotifierDeployer.class.getName());

	@Override
	public void notifyOnDeploy(GJaxbDeployResult result, String collaborationName, String knowledgeSpaceName) throws Exception {
		publish("deploy", result);
	}

	@Override
	public void notifyOnUnDeploy(GJaxbDeployResult result, String collaborationName, String knowledgeSpaceName) throws Exception {
		publish("undeploy", result);
	}

	@Override
	public void notifyOnUpdate(GJaxbDeployResult result, String collaborationName, String knowledgeSpaceName) throws Exception {
		publish("update", result);
	}

	@Override
	public GJaxbSubscribeOnDeploymentServiceResponse subscribeOnDeploymentService(GJaxbSubscribeOnDeploymentService request, String collaborationName, String knowledgeSpaceName) throws Exception {
		NotificationManagerImpl producer = engine.getNotificationManager();
		for (QName topic : topics()) {
			LOG.trace("Subscribe {} to topic {}", request.getConsumerAddress(), topic);
			// Creates one subscription per topic, all for the same consumer address.
			producer.subscribe(WSNHelper.getInstance().createSubscription(request.getConsumerAddress(), topic, new QName[0]));
		}
		return new GJaxbSubscribeOnDeploymentServiceResponse();
	}

	private void publish(String topicName, GJaxbDeployResult result) throws Exception {
		for (QName topic : topics()) {
			// Topics are matched by local part only, so same-named topics in several namespaces
			// all receive the message.
			if (topic.getLocalPart().equals(topicName)) {
				LOG.debug("Publishing {} of {} on topic {}", topicName, result.getServiceQName(), topic);
				engine.getNotificationManager().sendNotification(topic, XMLJAXBContext.getInstance().marshallAnyElement(result).getDocumentElement());
			}
		}
	}

	private List<QName> topics() {
		List<QName> topics = new ArrayList<>();
		// With no engine or no notification manager the list is empty, so publishing sends
		// nothing.
		if (engine == null || engine.getNotificationManager() == null) {
			return topics;
		}
		for (Object obj : engine.getNotificationManager().getTopicset().getAny()) {
			if (obj instanceof Element elmt) {
				// Only Element entries of the topic set become topics. A missing prefix becomes
				// the empty string because QName rejects a null prefix.
				topics.add(new QName(elmt.getNamespaceURI(), elmt.getLocalName(), elmt.getPrefix() == null ? "" : elmt.getPrefix()));
			}
		}
		return topics;
	}
}
