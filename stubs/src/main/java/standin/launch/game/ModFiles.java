// Stand-in host (not a Minecraft or loader type): part of the stand-in host's launcher, game side. The mod files a
// loader finds: the class path entries holding its metadata file, and the jars or folders of <game>/mods.
package standin.launch.game;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;

/** Finds mod files and keeps their jars open until {@link #close()}. */
final class ModFiles {
    private final List<FileSystem> jars = new ArrayList<>();

    /** A mod file: where it lies, the root its files are read from (a folder or an open jar), and its place. */
    record ModFile(Path origin, Path root, boolean onClassPath) {
    }

    /**
     * MelvaVo itself, as in a development run (each class path entry holding the metadata file), then the entries of
     * {@code <game>/mods} that hold it; the others are skipped with a warning.
     */
    List<ModFile> find(Path gameDir, String metadata, String loaderName, Logger logger) throws IOException {
        List<ModFile> files = new ArrayList<>();
        for (URL url : Collections.list(ModFiles.class.getClassLoader().getResources(metadata))) {
            files.add(classPathEntry(url, metadata));
        }
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            List<Path> entries;
            try (Stream<Path> listing = Files.list(modsDir)) {
                entries = listing.sorted().toList();
            }
            for (Path entry : entries) {
                Path root = Files.isDirectory(entry) ? entry
                        : entry.getFileName().toString().endsWith(".jar") ? openJar(entry) : null;
                if (root == null || !Files.isRegularFile(root.resolve(metadata))) {
                    logger.warn("Skipping {}: not a {} mod (no {})", entry.getFileName(), loaderName, metadata);
                    continue;
                }
                files.add(new ModFile(entry, root, false));
            }
        }
        return files;
    }

    /** The class path entry holding this metadata file: a folder or a jar. */
    private ModFile classPathEntry(URL url, String metadata) throws IOException {
        try {
            if (url.getProtocol().equals("jar")) {
                Path jar = Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
                return new ModFile(jar, openJar(jar), true);
            }
            Path folder = Path.of(url.toURI());
            for (int depth = metadata.split("/").length; depth > 0; depth--) {
                folder = folder.getParent();
            }
            return new ModFile(folder, folder, true);
        } catch (URISyntaxException exception) {
            throw new IOException("Unusable class path entry: " + url, exception);
        }
    }

    private Path openJar(Path jar) throws IOException {
        FileSystem fileSystem = FileSystems.newFileSystem(jar);
        jars.add(fileSystem);
        return fileSystem.getRootDirectories().iterator().next();
    }

    /** Releases the jars. */
    void close() {
        for (FileSystem jar : jars) {
            try {
                jar.close();
            } catch (IOException ignored) {
                // Nothing left to release.
            }
        }
        jars.clear();
    }
}
