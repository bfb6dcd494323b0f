/*
 * Stores a ModpackSnapshot in a versioned JSON envelope and reads it back from one of three
 * on-disk forms. A file that starts with the GZIP magic bytes is read as a compressed envelope. A
 * plain file within 128 MiB is parsed directly. A plain file between 128 and 512 MiB is first
 * copied with insignificant whitespace removed, and the copy is parsed. write validates any
 * existing file through readStrict, serializes to a sibling temporary file, serializes again
 * through GZIP only when the plain result is too large, backs up an oversized plain target, and
 * then moves the replacement into place.
 */
package com.melvavo.storage;

import com.melvavo.core.ModpackSnapshot;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * Versioned persisted snapshot envelope.
 *
 * <p>Saves write UTF-8 JSON to a temporary path; only a payload exceeding 128 MiB
 * is written as GZIP instead. A legacy plain file over 128 MiB but within 512 MiB
 * is read through a lossless whitespace-compacted temporary copy, and is copied to
 * an unused sibling backup before being replaced.</p>
 */
public final class SnapshotStore {
    private static final String FORMAT_VERSION = "8";
    /**
     * Any version from 4 to 8 is accepted, while every save writes version 8.
     */
    private static final Set<String> READABLE_VERSIONS = Set.of("4", "5", "6", "7", "8");
    /** Largest legacy plain snapshot accepted for whitespace compaction. */
    private static final long MAX_LEGACY_SNAPSHOT_BYTES = 512L * 1024L * 1024L;

    /**
     * A compact Gson is used here, unlike the pretty-printed history store, which keeps plain
     * snapshots below the 128 MiB limit for longer.
     */
    private final Gson gson = new Gson();

    /**
     * Every IOException, including one for a corrupt, oversized or unsupported file, is reported
     * as absence here.
     */
    public Optional<ModpackSnapshot> read(Path target) {
        try {
            return readStrict(target);
        } catch (IOException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Read and validate a snapshot envelope.
     *
     * @param target snapshot path
     * @return decoded snapshot or empty when absent
     * @throws IOException when the existing snapshot is unsafe, unsupported, or corrupt
     */
    public Optional<ModpackSnapshot> readStrict(Path target) throws IOException {
        JsonObject envelope = readEnvelopeIncludingLegacyPrettySnapshot(target);
        if (envelope == null) {
            return Optional.empty();
        }
        try {
            SnapshotEnvelope decoded = gson.fromJson(envelope, SnapshotEnvelope.class);
            if (decoded == null || decoded.snapshot() == null) {
                throw new PersistenceFormatException(
                        PersistenceFormatException.Reason.CORRUPT,
                        target,
                        "MelvaVo snapshot envelope has no snapshot payload: " + target);
            }
            return Optional.of(decoded.snapshot());
        } catch (PersistenceFormatException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new PersistenceFormatException(
                    PersistenceFormatException.Reason.CORRUPT,
                    target,
                    "",
                    "MelvaVo snapshot payload is unreadable: " + target,
                    exception);
        }
    }

    public void write(Path target, ModpackSnapshot snapshot) throws IOException {
        Files.createDirectories(target.getParent());
        // A full strict read ensures that a corrupt, unsupported or over-512 MiB snapshot throws
        // before anything is written, so such a file is never replaced.
        if (Files.exists(target)) {
            readStrict(target);
        }
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Path temporaryCompressed = target.resolveSibling(target.getFileName() + ".tmp.gz");
        try {
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                gson.toJson(new SnapshotEnvelope(FORMAT_VERSION, snapshot), writer);
            }
            Path replacement = temporary;
            // The plain output is measured first, and the snapshot is serialized a second time
            // through GZIP only when that output exceeds 128 MiB.
            if (Files.size(temporary) > VersionedJsonStoreSupport.MAX_PERSISTED_JSON_BYTES) {
                try (OutputStream output = new BufferedOutputStream(Files.newOutputStream(temporaryCompressed));
                     GZIPOutputStream compressed = new GZIPOutputStream(output, 64 * 1024);
                     Writer writer = new OutputStreamWriter(compressed, StandardCharsets.UTF_8)) {
                    gson.toJson(new SnapshotEnvelope(FORMAT_VERSION, snapshot), writer);
                }
                // Throwing here happens before any move, so the existing target survives and the
                // finally block removes both staging files.
                if (Files.size(temporaryCompressed) > VersionedJsonStoreSupport.MAX_PERSISTED_JSON_BYTES) {
                    throw new IOException(
                            "MelvaVo compressed snapshot still exceeds the 128 MiB persistence budget; previous snapshot preserved: "
                                    + target);
                }
                replacement = temporaryCompressed;
            }
            // readStrict has already accepted the target, so a file over 128 MiB can only be a
            // plain legacy snapshot of up to 512 MiB, because a compressed file that large would
            // have failed to read.
            if (Files.isRegularFile(target)
                    && Files.size(target) > VersionedJsonStoreSupport.MAX_PERSISTED_JSON_BYTES) {
                archiveLegacySnapshot(target);
            }
            try {
                // The atomic move means readers see either the old file or the new one, never a
                // partial write.
                Files.move(
                        replacement,
                        target,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicMoveFailed) {
                Files.move(replacement, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the chosen replacement no longer exists and its delete does
            // nothing, while the unused staging file is removed.
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
                // Best-effort cleanup.
            }
            try {
                Files.deleteIfExists(temporaryCompressed);
            } catch (IOException ignored) {
                // Best-effort cleanup.
            }
        }
    }

    private JsonObject readEnvelopeIncludingLegacyPrettySnapshot(Path target) throws IOException {
        // The GZIP check comes first because compressed bytes must not be handed to the plain
        // UTF-8 reader.
        if (isCompressedSnapshot(target)) {
            return VersionedJsonStoreSupport.readCompressedSnapshotEnvelope(
                    target,
                    READABLE_VERSIONS,
                    "MelvaVo snapshot");
        }
        // Oversized legacy pretty-printed snapshots are parsed only from a bounded,
        // lossless whitespace-compacted temporary copy.
        if (Files.isRegularFile(target)
                && Files.size(target) > VersionedJsonStoreSupport.MAX_PERSISTED_JSON_BYTES) {
            if (Files.size(target) > MAX_LEGACY_SNAPSHOT_BYTES) {
                throw new IOException(
                        "Legacy MelvaVo snapshot exceeds the bounded migration limit (512 MiB); original preserved: "
                                + target);
            }
            // createTempFile gives a unique name in the target's directory, so concurrent reads do
            // not share a compact copy.
            Path compact = Files.createTempFile(target.getParent(), "melvavo-legacy-compact-", ".tmp");
            try {
                compactJsonWhitespace(target, compact);
                return VersionedJsonStoreSupport.readEnvelope(
                        compact,
                        READABLE_VERSIONS,
                        "MelvaVo snapshot");
            } finally {
                // The compact copy is deleted whether parsing succeeds or throws.
                Files.deleteIfExists(compact);
            }
        }
        // This path also covers a missing file, for which readEnvelope returns null.
        return VersionedJsonStoreSupport.readEnvelope(
                target,
                READABLE_VERSIONS,
                "MelvaVo snapshot");
    }

    private static boolean isCompressedSnapshot(Path target) throws IOException {
        // A file shorter than two bytes cannot hold the GZIP magic.
        if (!Files.isRegularFile(target) || Files.size(target) < 2L) {
            return false;
        }
        try (InputStream input = Files.newInputStream(target)) {
            // The second byte is read only when the first one matches, because && short-circuits.
            return (input.read() & 0xff) == 0x1f && (input.read() & 0xff) == 0x8b;
        }
    }

    /**
     * The base backup name is tried first, then the numbered variants -1 through -99, and the
     * method fails once all of them exist. For example, if the base name and -1 are both taken, -2
     * is used.
     */
    private static void archiveLegacySnapshot(Path original) throws IOException {
        Path backup = original.resolveSibling(original.getFileName() + ".pre-wip19-legacy.bak");
        int suffix = 1;
        while (Files.exists(backup)) {
            if (suffix >= 100) {
                throw new IOException("Too many preserved legacy snapshots; original preserved: " + original);
            }
            backup = original.resolveSibling(original.getFileName() + ".pre-wip19-legacy-" + suffix + ".bak");
            suffix++;
        }
        // The original is copied rather than moved, so the target stays in place until the
        // replacement move succeeds.
        Files.copy(original, backup);
    }

    /**
     * Spaces, tabs, carriage returns and line feeds are removed only outside string literals. For
     * example, { "a b": 1 } becomes {"a b":1}. A backslash inside a string marks the next byte as
     * escaped, so the quote in "x\"y" does not end the string. Scanning bytes works for UTF-8
     * because multibyte sequences contain no ASCII bytes.
     */
    private static void compactJsonWhitespace(Path source, Path destination) throws IOException {
        long input = 0L;
        long output = 0L;
        boolean insideString = false;
        boolean escaped = false;
        byte[] buffer = new byte[64 * 1024];
        byte[] pending = new byte[64 * 1024];
        int pendingCount = 0;
        try (InputStream reader = new BufferedInputStream(Files.newInputStream(source));
                OutputStream writer = new BufferedOutputStream(Files.newOutputStream(destination))) {
            int count;
            while ((count = reader.read(buffer)) != -1) {
                input += count;
                // The input is counted per chunk, which enforces the 512 MiB limit even if the
                // file grows after its earlier size check.
                if (input > MAX_LEGACY_SNAPSHOT_BYTES) {
                    throw new IOException(
                            "Legacy MelvaVo snapshot grew beyond the 512 MiB migration limit; original preserved: "
                                    + source);
                }
                for (int i = 0; i < count; i++) {
                    int value = buffer[i] & 0xff;
                    if (insideString) {
                        if (escaped) {
                            escaped = false;
                        } else if (value == '\\') {
                            escaped = true;
                        } else if (value == '"') {
                            insideString = false;
                        }
                    } else {
                        if (value == '"') {
                            insideString = true;
                        } else if (value == ' ' || value == '\t' || value == '\r' || value == '\n') {
                            // Skipped whitespace is neither counted as output nor written.
                            continue;
                        }
                    }
                    // Each kept byte is counted before it is stored, so the copy aborts at the
                    // first byte past 128 MiB, and the caller's finally block deletes the partial
                    // file.
                    output++;
                    if (output > VersionedJsonStoreSupport.MAX_PERSISTED_JSON_BYTES) {
                        throw new IOException(
                                "Legacy MelvaVo snapshot remains larger than 128 MiB after lossless compaction; original preserved: "
                                        + source);
                    }
                    pending[pendingCount++] = (byte) value;
                    // Kept bytes are batched and written in 64 KiB blocks.
                    if (pendingCount == pending.length) {
                        writer.write(pending, 0, pendingCount);
                        pendingCount = 0;
                    }
                }
            }
            // Writes the last partial batch before the streams close.
            if (pendingCount > 0) {
                writer.write(pending, 0, pendingCount);
            }
        }
    }

    /**
     * The component names form the JSON keys formatVersion and snapshot.
     */
    private record SnapshotEnvelope(String formatVersion, ModpackSnapshot snapshot) {
    }
}
