/*
 * Stores uploaded process archives on disk. addResource unzips a named archive into its own main
 * directory under the repository and returns the first file with a known extension as the process
 * file. The repository is the directory given to initialize, or a temporary one created on first
 * use. deleteResource and undeleteResource only set or clear a marker file in a main directory.
 */
package fr.belmerix.gind.workflow.engine.prio.deployer;

import fr.belmerix.gind.commons.utils.io.FileUtil;

import jakarta.activation.DataHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryManager {

	private static final Logger LOG = LoggerFactory.getLogger(RepositoryManager.class.getName());

	// marks a main directory whose process is undeployed
	public static final String DELETED_MARKER = ".deleted";

	/**
	 * Null until initialize or the first getRepository call sets it.
	 */
	private File repository = null;

	public void initialize(String directory) {
		repository = new File(directory);
		repository.mkdirs();
	}

	private File getRepository() throws IOException {
		if (repository == null) {
			repository = Files.createTempDirectory("wf-repository").toFile();
		}
		return repository;
	}

	public synchronized RepositoryResult addResource(String[] extensions, String name, DataHandler zip) throws Exception {
		Path root = getRepository().toPath().normalize(), main = root.resolve(name).normalize();
		// The normalized name must stay strictly inside the repository, so "../outside", "" and
		// "." are all rejected.
		if (!main.startsWith(root) || main.equals(root)) throw new Exception("Resource name outside of the repository: " + name);
		if (Files.exists(main)) {
			try (Stream<Path> old = Files.walk(main)) {
				// Reverse order lists children before their parents, so each directory is empty
				// when it is deleted; an earlier upload under the same name is replaced.
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		Files.createDirectories(main);
		try (InputStream in = zip.getInputStream(); ZipInputStream zis = new ZipInputStream(in)) {
			for (ZipEntry entry; (entry = zis.getNextEntry()) != null;) {
				Path target = main.resolve(entry.getName()).normalize();
				// An entry such as ../x, which normalizes outside main, aborts the unpacking.
				if (!target.startsWith(main)) throw new Exception("Zip entry outside of its directory: " + entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					Files.createDirectories(target.getParent());
					// Files.copy does not overwrite, so a repeated entry path throws.
					Files.copy(zis, target);
				}
			}
		}
		// The first file matching any extension wins; on failure the unzipped files stay on disk.
		for (File file : FileUtil.getAllFiles(main.toFile())) {
			for (String extension : extensions) {
				if (file.getName().endsWith("." + extension)) {
					LOG.debug("Resource {} unzipped in {}, process file: {}", name, main, file);
					return new RepositoryResult(file, main.toFile());
				}
			}
		}
		throw new Exception("No process file with extension " + Arrays.toString(extensions) + " in " + name);
	}

	public void deleteResource(String mainDirectory) throws IOException {
		// Creates or truncates an empty marker file; the directory itself is kept.
		Files.write(new File(mainDirectory, DELETED_MARKER).toPath(), new byte[0]);
	}

	public void undeleteResource(File mainDirectory) {
		// Raises no error when the marker is already gone.
		new File(mainDirectory, DELETED_MARKER).delete();
	}

	public static class RepositoryResult {
		private final File processFile;
		private final File mainDirectory;

		public RepositoryResult(File processFile, File mainDirectory) {
			this.processFile = processFile;
			this.mainDirectory = mainDirectory;
		}

		public File getProcessFile() {
			return processFile;
		}

		public File getMainDirectory() {
			return mainDirectory;
		}
	}
}
