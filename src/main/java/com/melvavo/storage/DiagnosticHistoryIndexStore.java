package com.melvavo.storage;

import com.melvavo.diff.DiagnosticHistoryIndex;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.Set;

final class DiagnosticHistoryIndexStore {
    private static final String FORMAT_VERSION = "1";
    private static final Set<String> READABLE_VERSIONS = Set.of(FORMAT_VERSION);

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Tolerant read: any failure reads as empty, including PersistenceFormatException, which is an
     * IOException.
     */
    Optional<DiagnosticHistoryIndex> read(Path path) {
        try {
            return readStrict(path);
        } catch (IOException ignored) {
            return Optional.empty();
        }
    }

    Optional<DiagnosticHistoryIndex> readStrict(Path path) throws IOException {
        JsonObject object = VersionedJsonStoreSupport.readEnvelope(
                path,
                READABLE_VERSIONS,
                "MelvaVo diagnostic history index");
        // A null envelope from readEnvelope reads as empty rather than as an error.
        if (object == null) {
            return Optional.empty();
        }
        try {
            Envelope envelope = gson.fromJson(object, Envelope.class);
            if (envelope == null || envelope.index() == null) {
                throw new PersistenceFormatException(
                        PersistenceFormatException.Reason.CORRUPT,
                        path,
                        "MelvaVo diagnostic history index has no payload: " + path);
            }
            return Optional.of(envelope.index());
        } catch (PersistenceFormatException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new PersistenceFormatException(
                    PersistenceFormatException.Reason.CORRUPT,
                    path,
                    "",
                    "MelvaVo diagnostic history index payload is unreadable: " + path,
                    exception);
        }
    }

    /**
     * A null index is written as an empty index. The overwrite check runs before anything is
     * written, so a rejected existing file is left exactly as it was.
     */
    void write(Path path, DiagnosticHistoryIndex index) throws IOException {
        Files.createDirectories(path.getParent());
        VersionedJsonStoreSupport.assertOverwriteSafe(path, READABLE_VERSIONS,
                "MelvaVo diagnostic history index");
        // The temporary file sits beside the target so the final move can be a rename within one
        // directory.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                gson.toJson(new Envelope(FORMAT_VERSION, index == null
                        ? DiagnosticHistoryIndex.empty()
                        : index), writer);
            }
            try {
                // Prefers an atomic replace; if the file system refuses it, a plain replace is
                // used instead.
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicMoveFailed) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException exception) {
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
                // Preserve the original write failure while cleaning up temporary storage best effort.
            }
            throw exception;
        }
    }

    private record Envelope(String formatVersion, DiagnosticHistoryIndex index) {
    }
}
