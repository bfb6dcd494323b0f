/*
 * Carries why persisted data was rejected, either CORRUPT or UNSUPPORTED_VERSION, together with
 * the file and the version text found. As an IOException it travels through ordinary throws
 * IOException paths, so tolerant readers that catch IOException also swallow it.
 */
package com.melvavo.storage;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Raised when persisted MelvaVo data is corrupt or uses an unsupported format version.
 */
public final class PersistenceFormatException extends IOException {
    public enum Reason {
        CORRUPT,
        UNSUPPORTED_VERSION
    }

    private final Reason reason;
    private final Path path;
    private final String formatVersion;

    public PersistenceFormatException(Reason reason, Path path, String message) {
        this(reason, path, "", message, null);
    }

    public PersistenceFormatException(Reason reason, Path path, String formatVersion, String message) {
        this(reason, path, formatVersion, message, null);
    }

    public PersistenceFormatException(Reason reason, Path path, String formatVersion, String message, Throwable cause) {
        super(message, cause);
        // A null reason falls back to CORRUPT and a null version to an empty string, so neither
        // accessor returns null.
        this.reason = reason == null ? Reason.CORRUPT : reason;
        this.path = path;
        this.formatVersion = formatVersion == null ? "" : formatVersion;
    }

    public Reason reason() {
        return reason;
    }

    public Path path() {
        return path;
    }

    public String formatVersion() {
        return formatVersion;
    }
}
