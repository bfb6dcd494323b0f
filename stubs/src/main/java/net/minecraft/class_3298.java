// Stand-in for Minecraft 1.21.1 (intermediary name class_3298 = Resource): only what MelvaVo calls.
package net.minecraft;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/** One resource file of one pack: its file (or bytes) and the id of the pack it comes from. */
public class class_3298 {
    private final String packId;
    private final Path file;
    private final byte[] bytes;

    // host side: a resource read from a file (also a path inside a zip file system).
    public class_3298(String packId, Path file) {
        this.packId = Objects.requireNonNull(packId, "packId");
        this.file = Objects.requireNonNull(file, "file");
        this.bytes = null;
    }

    // host side: a resource whose bytes the host already holds.
    public class_3298(String packId, byte[] bytes) {
        this.packId = Objects.requireNonNull(packId, "packId");
        this.file = null;
        this.bytes = bytes.clone();
    }

    /** getPackId */
    public String method_14480() {
        return packId;
    }

    /** getInputStream: a fresh stream each call. */
    public InputStream method_14482() throws IOException {
        return file != null ? Files.newInputStream(file) : new ByteArrayInputStream(bytes);
    }
}
