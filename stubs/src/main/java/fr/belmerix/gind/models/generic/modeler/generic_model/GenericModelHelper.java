// Stand-in for the platform's generic-model module: property lookup in a node or edge.
package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.List;

public class GenericModelHelper {

    /** The property of that name; when missing, a new one added to the list if createIfMissing, else null. */
    public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties, boolean createIfMissing) {
        for (GJaxbProperty property : properties) {
            if (name.equals(property.getName())) {
                return property;
            }
        }
        if (!createIfMissing) {
            return null;
        }
        GJaxbProperty property = new GJaxbProperty();
        property.setName(name);
        properties.add(property);
        return property;
    }
}
