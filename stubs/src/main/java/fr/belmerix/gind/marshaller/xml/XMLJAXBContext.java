// Stand-in for the platform's marshaller module: JAXB (un)marshalling to and from DOM, contexts cached per class.
package fr.belmerix.gind.marshaller.xml;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBIntrospector;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.*;

import java.beans.Introspector;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

public class XMLJAXBContext {

    private static final XMLJAXBContext INSTANCE = new XMLJAXBContext();
    private final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<>();

    public static XMLJAXBContext getInstance() {
        return INSTANCE;
    }

    private JAXBContext context(Class<?> type) {
        return contexts.computeIfAbsent(type, c -> {
            try {
                try {
                    return JAXBContext.newInstance(c, Class.forName(c.getPackageName() + ".ObjectFactory", true, c.getClassLoader()));
                } catch (ClassNotFoundException e) {
                    return JAXBContext.newInstance(c);
                }
            } catch (Exception e) {
                throw new UncheckedException(e);
            }
        });
    }

    public <T> T unmarshallDocument(URL url, Class<T> type) {
        try (InputStream in = url.openStream()) {
            return unmarshallDocument(DOMUtil.getInstance().parse(in), type);
        } catch (Exception e) {
            throw e instanceof UncheckedException u ? u : new UncheckedException(e);
        }
    }

    public <T> T unmarshallDocument(Document doc, Class<T> type) {
        try {
            Unmarshaller unmarshaller = context(type).createUnmarshaller();
            // a root element class takes only its own element; a plain type takes any
            return type.isAnnotationPresent(XmlRootElement.class) ? type.cast(JAXBIntrospector.getValue(unmarshaller.unmarshal(doc)))
                    : unmarshaller.unmarshal(doc, type).getValue();
        } catch (Exception e) {
            throw new UncheckedException(e);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Document marshallAnyElement(Object obj) {
        Object value = obj instanceof JAXBElement<?> je ? je.getValue() : obj;
        Class<?> type = value.getClass();
        if (!(obj instanceof JAXBElement) && !type.isAnnotationPresent(XmlRootElement.class)) {
            XmlType xt = type.getAnnotation(XmlType.class);
            XmlSchema schema = type.getPackage().getAnnotation(XmlSchema.class);
            String name = xt == null || xt.name().isEmpty() || xt.name().startsWith("##")
                    ? Introspector.decapitalize(type.getSimpleName().replaceFirst("^GJaxb", "")) : xt.name();
            String ns = xt != null && !xt.namespace().startsWith("##") ? xt.namespace() : schema == null ? "" : schema.namespace();
            obj = new JAXBElement(new QName(ns, name), type, value);
        }
        try {
            Document doc = DOMUtil.getInstance().newDocument();
            context(type).createMarshaller().marshal(obj, doc);
            return doc;
        } catch (Exception e) {
            throw new UncheckedException(e);
        }
    }
}
