// Stand-in for the platform's event module: a source of WS-ResourceProperties answered by NotificationManagerImpl.
package fr.belmerix.gind.event.producer;

import fr.belmerix.gind.wsn.service.wsnproducer.*;

import gind.org.oasis_open.docs.wsrf.rp_2.GJaxbGetResourcePropertyResponse;

import javax.xml.namespace.QName;

public interface ResourcesManager {

    GJaxbGetResourcePropertyResponse getSpecificResourceProperty(QName property)
            throws ResourceUnavailableFault, ResourceUnknownFault, InvalidResourcePropertyQNameFault;
}
