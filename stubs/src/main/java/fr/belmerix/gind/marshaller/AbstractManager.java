// Stand-in for the platform's marshaller module: base of the managers of a set of parsed documents.
package fr.belmerix.gind.marshaller;

import java.util.Arrays;
import java.util.List;

public abstract class AbstractManager<T> {

    protected final List<T> documents;

    protected AbstractManager(T[] documents) {
        this.documents = Arrays.asList(documents);
    }
}
