// Stand-in for the platform's eventtype module: its (here empty) JAXB object factory.
package fr.belmerix.gind.eventtype;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
}
