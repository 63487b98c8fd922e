// Stand-in for the platform's event module: builds WS-N subscriptions.
package fr.belmerix.gind.event.helper;

import javax.xml.namespace.QName;

public class WSNHelper {

    private static final WSNHelper INSTANCE = new WSNHelper();

    public static WSNHelper getInstance() {
        return INSTANCE;
    }

    /** The platform also takes message content filters (QName[]); they are not used here. */
    public Subscription createSubscription(String consumerAddress, QName topic, QName[] filters) {
        return new Subscription(consumerAddress, topic);
    }
}
