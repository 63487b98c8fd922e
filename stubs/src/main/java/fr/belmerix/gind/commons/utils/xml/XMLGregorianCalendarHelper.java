// Stand-in for the platform's commons-utils: current date as an XMLGregorianCalendar.
package fr.belmerix.gind.commons.utils.xml;

import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class XMLGregorianCalendarHelper {

    private static final XMLGregorianCalendarHelper INSTANCE = new XMLGregorianCalendarHelper();
    private final DatatypeFactory factory = DatatypeFactory.newDefaultInstance();

    public static XMLGregorianCalendarHelper getInstance() {
        return INSTANCE;
    }

    public XMLGregorianCalendar getNewCalendar(String collaborationName, String knowledgeSpaceName) {
        return factory.newXMLGregorianCalendar(new GregorianCalendar());
    }
}
