package com.melvavo.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Shared fail-closed JSON envelope helpers for local MelvaVo persistence.
 */
final class VersionedJsonStoreSupport {
    /** Ceiling for a persisted plain or compressed JSON file. */
    static final long MAX_PERSISTED_JSON_BYTES = 128L * 1024L * 1024L;
    /** Maximum decoded payload accepted from a GZIP snapshot member. */
    static final long MAX_DECOMPRESSED_SNAPSHOT_BYTES = 512L * 1024L * 1024L;

    private VersionedJsonStoreSupport() {
    }

    /**
     * Read a UTF-8 JSON object envelope and enforce a supported formatVersion.
     *
     * @param target persisted file
     * @param readableVersions explicit version allow-list
     * @param label human-readable storage label for diagnostics
     * @return envelope object, or null when no file exists
     * @throws IOException when the file is corrupt, oversized, or has an unsupported version
     */
    static JsonObject readEnvelope(Path target, Set<String> readableVersions, String label) throws IOException {
        // Ordinary stores are capped at 128 MiB.
        return readPlainEnvelope(target, readableVersions, label, MAX_PERSISTED_JSON_BYTES);
    }

    /**
     * Read a previously written diagnostic envelope that can exceed the 128 MiB
     * ceiling, bounded at 512 MiB instead.
     *
     * @param target persisted diagnostic file
     * @param readableVersions supported envelope versions
     * @param label human-readable storage label for diagnostics
     * @return decoded envelope, or null when absent
     * @throws IOException when the file is corrupt, unsupported, or beyond 512 MiB
     */
    static JsonObject readLegacyLargeDiagnosticEnvelope(
            Path target,
            Set<String> readableVersions,
            String label) throws IOException {
        // Same checks as readEnvelope, with the ceiling raised to 512 MiB.
        return readPlainEnvelope(
                target,
                readableVersions,
                label,
                512L * 1024L * 1024L);
    }

    private static JsonObject readPlainEnvelope(
            Path target,
            Set<String> readableVersions,
            String label,
            long maximumBytes) throws IOException {
        // A missing path and a non-regular one, such as a directory, both count as absent.
        if (!Files.isRegularFile(target)) {
            return null;
        }
        JsonElement root;
        try (Reader reader = openBoundedUtf8Reader(target, label, maximumBytes)) {
            root = JsonParser.parseReader(reader);
        } catch (PersistenceFormatException exception) {
            // Format failures are rethrown unchanged. Other I/O errors pass through unwrapped,
            // unlike the compressed reader, which tags them CORRUPT.
            throw exception;
        } catch (IOException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            // Parser failures surface as runtime exceptions and are reported as CORRUPT.
            throw new PersistenceFormatException(
                    PersistenceFormatException.Reason.CORRUPT,
                    target,
                    "",
                    label + " is not valid JSON: " + target,
                    exception);
        }
        return validateEnvelope(root, target, readableVersions, label);
    }

    /**
     * Read a compressed snapshot envelope with compressed and
     * decompressed safety limits.
     *
     * @param target persisted GZIP file
     * @param readableVersions explicit version allow-list
     * @param label human-readable storage label
     * @return envelope, or null when absent
     * @throws IOException when the member is corrupt, unsafe, or has an unsupported version
     */
    static JsonObject readCompressedSnapshotEnvelope(
            Path target,
            Set<String> readableVersions,
            String label) throws IOException {
        if (!Files.isRegularFile(target)) {
            return null;
        }
        // The compressed file itself must fit 128 MiB before any inflating starts.
        if (Files.size(target) > MAX_PERSISTED_JSON_BYTES) {
            throw new PersistenceFormatException(
                    PersistenceFormatException.Reason.CORRUPT,
                    target,
                    "",
                    label + " compressed payload exceeds the 128 MiB storage budget: " + target);
        }
        JsonElement root;
        // The inner limit counts compressed bytes in case the file grows after the size check. The
        // outer one counts inflated bytes, so a small member that expands past 512 MiB is stopped
        // mid-read.
        try (InputStream input = new LimitedInputStream(
                Files.newInputStream(target),
                MAX_PERSISTED_JSON_BYTES,
                target,
                label);
                GZIPInputStream gzip = new GZIPInputStream(input, 64 * 1024);
                Reader reader = new InputStreamReader(
                        new LimitedInputStream(
                                gzip,
                                MAX_DECOMPRESSED_SNAPSHOT_BYTES,
                                target,
                                label + " decompressed"),
                        StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader);
        } catch (PersistenceFormatException exception) {
            throw exception;
        } catch (IOException exception) {
            // Here every I/O error, including a bad GZIP header or trailer, is reported as
            // CORRUPT.
            throw new PersistenceFormatException(
                    PersistenceFormatException.Reason.CORRUPT,
                    target,
                    "",
                    label + " compressed payload is unreadable: " + target,
                    exception);
        } catch (RuntimeException exception) {
            throw new PersistenceFormatException(
                    PersistenceFormatException.Reason.CORRUPT,
                    target,
                    "",
                    label + " compressed payload is not valid JSON: " + target,
                    exception);
        }
        return validateEnvelope(root, target, readableVersions, label);
    }

    private static JsonObject validateEnvelope(
            JsonElement root,
            Path target,
            Set<String> readableVersions,
            String label) throws IOException {
        // Anything other than a JSON object at the top level is corrupt.
        if (root == null || !root.isJsonObject()) {
            throw new PersistenceFormatException(
                    PersistenceFormatException.Reason.CORRUPT,
                    target,
                    label + " must contain a JSON object envelope: " + target);
        }
        JsonObject envelope = root.getAsJsonObject();
        JsonElement version = envelope.get("formatVersion");
        // The version must be a JSON string. "formatVersion": 4 as a number is CORRUPT, not
        // UNSUPPORTED_VERSION.
        if (version == null || !version.isJsonPrimitive() || !version.getAsJsonPrimitive().isString()) {
            throw new PersistenceFormatException(
                    PersistenceFormatException.Reason.CORRUPT,
                    target,
                    label + " is missing a string formatVersion: " + target);
        }
        String value = version.getAsString();
        // Carries the rejected value so callers can tell an unknown version from damage. Overwrite
        // checks refuse in both cases.
        if (!readableVersions.contains(value)) {
            throw new PersistenceFormatException(
                    PersistenceFormatException.Reason.UNSUPPORTED_VERSION,
                    target,
                    value,
                    label + " uses unsupported formatVersion " + value + "; refusing to overwrite it: " + target);
        }
        return envelope;
    }

    /**
     * Open a UTF-8 JSON reader bounded by the shared persistence budget.
     */
    static Reader openBoundedUtf8Reader(Path target, String label) throws IOException {
        return openBoundedUtf8Reader(target, label, MAX_PERSISTED_JSON_BYTES);
    }

    /**
     * Open a UTF-8 JSON reader bounded by an explicit caller-selected ceiling.
     *
     * <p>Reads are counted through {@link LimitedInputStream}, so the limit also
     * holds if the file grows after its initial size check.</p>
     */
    private static Reader openBoundedUtf8Reader(Path target, String label, long maximumBytes) throws IOException {
        // Unlike readPlainEnvelope, a non-regular path is an error here rather than absent.
        if (!Files.isRegularFile(target)) {
            throw new IOException(label + " is not a regular file: " + target);
        }
        long declaredSize = Files.size(target);
        // Exactly maximumBytes is allowed. The stream limit below enforces the same bound if the
        // file grows later.
        if (declaredSize > maximumBytes) {
            throw new PersistenceFormatException(
                    PersistenceFormatException.Reason.CORRUPT,
                    target,
                    "",
                    label + " exceeds the persisted JSON safety budget of " + maximumBytes + " bytes: " + target);
        }
        // The returned reader owns this stream, so closing the reader closes the file.
        InputStream input = Files.newInputStream(target);
        return new InputStreamReader(
                new LimitedInputStream(input, maximumBytes, target, label),
                StandardCharsets.UTF_8);
    }

    /**
     * Block overwrites of an unreadable existing store. Missing or compatible
     * files pass without error.
     */
    static void assertOverwriteSafe(Path target, Set<String> readableVersions, String label) throws IOException {
        // Throws for an existing file that is oversized, not JSON, or has an unlisted version. A
        // missing file passes.
        if (Files.exists(target)) {
            readEnvelope(target, readableVersions, label);
        }
    }

    /**
     * Byte cap for file growth after the size check or for an inflated
     * compressed member.
     */
    private static final class LimitedInputStream extends FilterInputStream {
        private final long maxBytes;
        private final Path target;
        private final String label;
        /**
         * Counted as a long, so totals beyond the int range cannot wrap.
         */
        private long read;

        private LimitedInputStream(
                InputStream delegate,
                long maxBytes,
                Path target,
                String label) {
            super(delegate);
            this.maxBytes = maxBytes;
            this.target = target;
            this.label = label;
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            if (value >= 0) {
                // End of stream (-1) is not counted.
                count(1);
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int count = super.read(buffer, offset, length);
            if (count > 0) {
                count(count);
            }
            return count;
        }

        private void count(long bytes) throws IOException {
            read += bytes;
            // Throws only once the total passes the cap, e.g. with a cap of 10, reads of 6 then 5
            // fail on the second. Those bytes are already in the caller's buffer.
            if (read > maxBytes) {
                throw new PersistenceFormatException(
                        PersistenceFormatException.Reason.CORRUPT,
                        target,
                        "",
                        label + " grew beyond the persisted JSON safety budget while being read: " + target);
            }
        }
    }
}
