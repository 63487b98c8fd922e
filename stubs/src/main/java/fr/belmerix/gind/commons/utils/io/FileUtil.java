// Stand-in for the platform's commons-utils: file helpers.
package fr.belmerix.gind.commons.utils.io;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class FileUtil {

    /** Every regular file under dir, recursively. */
    public static File[] getAllFiles(File dir) {
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            return paths.filter(Files::isRegularFile).map(Path::toFile).toArray(File[]::new);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getExtension(String fileName) {
        return fileName.substring(fileName.lastIndexOf('.') + 1);
    }
}
