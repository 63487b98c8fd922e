// Stand-in for the platform's schema10 module: the schema of schemas singleton (nothing to load here).
package fr.belmerix.gind.schema10;

public class SchemaOfSchemas {

    private static final SchemaOfSchemas INSTANCE = new SchemaOfSchemas();

    public static SchemaOfSchemas getInstance() {
        return INSTANCE;
    }
}
