// Stand-in for the platform's event module: a WS-N subscription (consumer address, topic).
package fr.belmerix.gind.event.helper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
public class Subscription {

    private String consumer;
    private QName topic;

    public Subscription() {
    }

    public Subscription(String consumer, QName topic) {
        this.consumer = consumer;
        this.topic = topic;
    }

    public String getConsumer() {
        return consumer;
    }

    public QName getTopic() {
        return topic;
    }
}
