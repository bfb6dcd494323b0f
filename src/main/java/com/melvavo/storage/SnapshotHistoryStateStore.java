/*
 * Stores a current and a baseline fingerprint identity as a pretty-printed JSON envelope tagged
 * with a format version. readStrict has VersionedJsonStoreSupport.readEnvelope check the size,
 * JSON syntax and version, decodes the result with Gson, and rejects any state whose identity
 * lacks a non-blank pack or semantic fingerprint or a kind. read wraps readStrict and turns any
 * IOException into an empty result. write first checks that an existing file is readable with an
 * accepted version, then writes a sibling temporary file and moves it over the target.
 */
package com.melvavo.storage;

import com.melvavo.diff.FingerprintKind;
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

/**
 * Versioned local history state holding the current and baseline fingerprint identities.
 *
 * <p>{@link #read(Path)} treats a missing or unreadable file as absent state.</p>
 */
final class SnapshotHistoryStateStore {
    /**
     * Every write stamps this version, while reads and the pre-overwrite check accept each version
     * in READABLE_VERSIONS, so files from versions 1 to 3 are still loaded and may be replaced.
     */
    private static final String FORMAT_VERSION = "4";
    private static final Set<String> READABLE_VERSIONS = Set.of("1", "2", "3", "4");

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Absent, corrupt and unsupported files all come back as empty here, so callers that must tell
     * them apart need readStrict.
     */
    Optional<State> read(Path path) {
        try {
            return readStrict(path);
        } catch (IOException ignored) {
            return Optional.empty();
        }
    }

    Optional<State> readStrict(Path path) throws IOException {
        // A null envelope means no regular file exists at the path, which is reported as absent
        // state rather than an error.
        JsonObject envelope = VersionedJsonStoreSupport.readEnvelope(path, READABLE_VERSIONS, "MelvaVo history state");
        if (envelope == null) {
            return Optional.empty();
        }
        try {
            Envelope decoded = gson.fromJson(envelope, Envelope.class);
            if (decoded == null || decoded.state() == null
                    || !validIdentity(decoded.state().current())
                    || !validIdentity(decoded.state().baseline())) {
                throw new PersistenceFormatException(
                        PersistenceFormatException.Reason.CORRUPT,
                        path,
                        "MelvaVo history state payload is invalid: " + path);
            }
            return Optional.of(decoded.state());
        } catch (PersistenceFormatException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new PersistenceFormatException(
                    PersistenceFormatException.Reason.CORRUPT,
                    path,
                    "",
                    "MelvaVo history state payload is unreadable: " + path,
                    exception);
        }
    }

    /**
     * Only the pack fingerprint, semantic fingerprint and kind are required, so an identity whose
     * other fingerprints are empty is valid, while a pack fingerprint of "  " fails isBlank and
     * makes the whole state corrupt.
     */
    private static boolean validIdentity(Identity identity) {
        return identity != null
                && identity.packFingerprint() != null
                && !identity.packFingerprint().isBlank()
                && identity.semanticFingerprint() != null
                && !identity.semanticFingerprint().isBlank()
                && identity.fingerprintKind() != null;
    }

    void write(Path path, State state) throws IOException {
        // The path must have a parent directory; the directory chain is created before anything
        // else.
        Files.createDirectories(path.getParent());
        // Throws before any temporary file exists when the current file is corrupt, too large or
        // of an unaccepted version, so that file is left untouched.
        VersionedJsonStoreSupport.assertOverwriteSafe(path, READABLE_VERSIONS, "MelvaVo history state");
        // For history.json the staging file is history.json.tmp in the same directory, which keeps
        // the later move within one file system.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                gson.toJson(new Envelope(FORMAT_VERSION, state), writer);
            }
            try {
                Files.move(
                        temporary,
                        path,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicMoveFailed) {
                // When the file system rejects an atomic move, a plain replacing move is tried
                // instead.
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException exception) {
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
                // Preserve the original failure.
            }
            throw exception;
        }
    }

    record State(Identity current, Identity baseline) {
    }

    /** Fingerprint identity saved for one history slot. */
    record Identity(
            String packFingerprint,
            String semanticFingerprint,
            FingerprintKind fingerprintKind,
            String analysisFingerprint,
            String environmentFingerprint,
            String cacheFingerprint,
            String changesCompatibilityFingerprint,
            int changesCoverageVersion) {
        /**
         * Nulls become empty strings, a null kind becomes PACK and a negative coverage version is
         * raised to zero (for example, -3 becomes 0), so an identity built with a null pack
         * fingerprint holds "" and fails validIdentity.
         */
        Identity {
            packFingerprint = packFingerprint == null ? "" : packFingerprint;
            semanticFingerprint = semanticFingerprint == null ? "" : semanticFingerprint;
            fingerprintKind = fingerprintKind == null ? FingerprintKind.PACK : fingerprintKind;
            analysisFingerprint = analysisFingerprint == null ? "" : analysisFingerprint;
            environmentFingerprint = environmentFingerprint == null ? "" : environmentFingerprint;
            cacheFingerprint = cacheFingerprint == null ? "" : cacheFingerprint;
            changesCompatibilityFingerprint = changesCompatibilityFingerprint == null
                    ? ""
                    : changesCompatibilityFingerprint;
            changesCoverageVersion = Math.max(0, changesCoverageVersion);
        }

        /**
         * Fills the environment, cache and compatibility fingerprints with empty strings and sets
         * the coverage version to 0.
         */
        Identity(String packFingerprint, String semanticFingerprint, FingerprintKind fingerprintKind, String analysisFingerprint) {
            this(
                    packFingerprint,
                    semanticFingerprint,
                    fingerprintKind,
                    analysisFingerprint,
                    "",
                    "",
                    "",
                    0);
        }

        Identity(String packFingerprint, String semanticFingerprint, FingerprintKind fingerprintKind) {
            this(packFingerprint, semanticFingerprint, fingerprintKind, "", "", "", "", 0);
        }
    }

    /**
     * The record component names become the JSON keys, so formatVersion is the field that the
     * shared envelope check reads.
     */
    private record Envelope(String formatVersion, State state) {
    }
}
