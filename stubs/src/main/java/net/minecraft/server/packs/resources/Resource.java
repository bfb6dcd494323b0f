// Stand-in for Minecraft 1.21.1 (Mojang name Resource; intermediary twin class_3298): only what MelvaVo calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/** One pack's copy of a resource file. */
public class Resource {
    private final String sourcePackId;
    private final Path file;

    /** host side: the file (on any file system, e.g. inside a jar) that the pack {@code sourcePackId} provides. */
    public Resource(String sourcePackId, Path file) {
        this.sourcePackId = Objects.requireNonNull(sourcePackId, "sourcePackId");
        this.file = Objects.requireNonNull(file, "file");
    }

    public String sourcePackId() {
        return sourcePackId;
    }

    /** A fresh stream over the file's bytes; the caller closes it. */
    public InputStream open() throws IOException {
        return Files.newInputStream(file);
    }

    @Override
    public String toString() {
        return "Resource[" + sourcePackId + ": " + file + "]";
    }
}
