// Stand-in for the platform's event module: WS-N producer keeping subscriptions and POSTing SOAP Notify messages.
package fr.belmerix.gind.event.producer;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.event.helper.Subscription;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.wsn.service.wsnproducer.*;

import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicSetType;
import gind.org.oasis_open.docs.wsrf.rp_2.GJaxbGetResourcePropertyResponse;

import jakarta.jws.WebMethod;
import jakarta.jws.WebService;

import java.net.URI;
import java.net.http.*;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@WebService(serviceName = "NotificationProducer", targetNamespace = "http://www.gind.belmerix.fr/event/producer")
public class NotificationManagerImpl {

    private static final Logger LOG = LoggerFactory.getLogger(NotificationManagerImpl.class);
    private static final String WSN_NS = "http://docs.oasis-open.org/wsn/b-2";
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final GJaxbTopicSetType topicSet;
    private final ResourcesManager[] resourcesManagers;
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    /** Only the topic set and the resources managers are used here. */
    public NotificationManagerImpl(String address, String storageAddress, String name, Map<String, Object> properties, GJaxbTopicSetType topicSet,
            Object extra, ResourcesManager[] resourcesManagers) {
        this.topicSet = topicSet;
        this.resourcesManagers = resourcesManagers;
    }

    public void subscribe(Subscription subscription) {
        subscriptions.add(subscription);
        LOG.debug("{} subscribed to {}", subscription.getConsumer(), subscription.getTopic());
    }

    public GJaxbGetResourcePropertyResponse getResourceProperty(QName property)
            throws ResourceUnavailableFault, ResourceUnknownFault, InvalidResourcePropertyQNameFault {
        for (ResourcesManager manager : resourcesManagers) {
            GJaxbGetResourcePropertyResponse response = manager.getSpecificResourceProperty(property);
            if (response != null) {
                return response;
            }
        }
        throw new ResourceUnknownFault("No resource property " + property, null, null);
    }

    @WebMethod(exclude = true)
    public GJaxbTopicSetType getTopicset() {
        return topicSet;
    }

    /** POSTs, asynchronously, a Notify of the payload to each consumer subscribed to that topic; failures are logged. */
    @WebMethod(exclude = true)
    public void sendNotification(QName topic, Element payload) {
        Document notify = DOMUtil.getInstance().newDocument();
        Element message = (Element) notify.appendChild(notify.createElementNS(WSN_NS, "wsnt:Notify"))
                .appendChild(notify.createElementNS(WSN_NS, "wsnt:NotificationMessage"));
        message.appendChild(notify.createElementNS(WSN_NS, "wsnt:Topic")).setTextContent(topic.getLocalPart());
        message.appendChild(notify.createElementNS(WSN_NS, "wsnt:Message")).appendChild(notify.importNode(payload, true));
        String envelope = XMLCompactPrinter.print(SOAPSender.createSOAPMessageRequest(notify, null));
        for (Subscription s : subscriptions) {
            if (!topic.equals(s.getTopic())) {
                continue;
            }
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(s.getConsumer())).header("Content-Type", "text/xml; charset=UTF-8")
                        .header("SOAPAction", "\"\"").POST(HttpRequest.BodyPublishers.ofString(envelope)).build();
                HTTP.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, e) -> {
                    if (e != null || response.statusCode() / 100 != 2) {
                        LOG.warn("Notification on {} to {} failed: {}", topic, s.getConsumer(), e != null ? String.valueOf(e) : response.statusCode());
                    }
                });
            } catch (RuntimeException e) {
                LOG.warn("Notification on {} to {} failed: {}", topic, s.getConsumer(), e.toString());
            }
        }
    }
}
