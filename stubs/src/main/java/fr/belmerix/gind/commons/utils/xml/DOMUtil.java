// Stand-in for the platform's commons-utils: namespace-aware DOM parsing.
package fr.belmerix.gind.commons.utils.xml;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class DOMUtil {

    private static final DOMUtil INSTANCE = new DOMUtil();
    private final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    private interface Build {
        Document with(DocumentBuilder builder) throws Exception;
    }

    private DOMUtil() {
        factory.setNamespaceAware(true);
    }

    public static DOMUtil getInstance() {
        return INSTANCE;
    }

    private Document build(Build build) {
        try {
            DocumentBuilder builder;
            synchronized (factory) {
                builder = factory.newDocumentBuilder();
            }
            return build.with(builder);
        } catch (Exception e) {
            throw new UncheckedException(e);
        }
    }

    public Document parse(InputStream in) {
        return build(b -> b.parse(in));
    }

    public Document parse(File file) {
        return build(b -> b.parse(file));
    }

    public Document newDocument() {
        return build(DocumentBuilder::newDocument);
    }
}
