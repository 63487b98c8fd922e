// Stand-in for the platform's launcher module: the settings of a .properties file.
package fr.belmerix.gind.launcher;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

public class Configuration {

    private final Map<String, Object> properties = new HashMap<>();

    public Configuration(String file) throws IOException {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(file))) {
            p.load(in);
        }
        p.stringPropertyNames().forEach(k -> properties.put(k, p.getProperty(k).trim()));
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
