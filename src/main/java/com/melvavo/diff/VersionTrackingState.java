/*
 * Records the state of version tracking as a status plus a user-facing message, and the factories
 * give each status its standard text. A null status falls back to NO_SCAN and a null message to an
 * empty string.
 */
package com.melvavo.diff;

public record VersionTrackingState(Status status, String message) {
    public enum Status {
        DISABLED,
        NO_SCAN,
        BASELINE_CREATED,
        AVAILABLE,
        IO_FAILURE
    }

    public VersionTrackingState {
        status = status == null ? Status.NO_SCAN : status;
        message = message == null ? "" : message;
    }

    public static VersionTrackingState disabled() {
        return new VersionTrackingState(Status.DISABLED, "Version tracking is disabled in config.");
    }

    public static VersionTrackingState noScan() {
        return new VersionTrackingState(Status.NO_SCAN, "No completed Scan is available yet.");
    }

    public static VersionTrackingState baselineCreated() {
        return new VersionTrackingState(Status.BASELINE_CREATED, "This completed Scan established the current baseline; another completed Scan is required for comparison.");
    }

    public static VersionTrackingState available() {
        return new VersionTrackingState(Status.AVAILABLE, "Version history comparison is available.");
    }

    /**
     * The detail falls back to the exception's simple class name when its message is null or
     * blank, and to a fixed phrase when there is no throwable.
     */
    public static VersionTrackingState ioFailure(Throwable throwable) {
        String detail = throwable == null ? "unknown persistence error" : throwable.getMessage();
        if (detail == null || detail.isBlank()) detail = throwable == null ? "unknown persistence error" : throwable.getClass().getSimpleName();
        return new VersionTrackingState(Status.IO_FAILURE, "Version history could not be persisted/read: " + detail);
    }

    /**
     * NO_SCAN and IO_FAILURE are the only unhealthy statuses; DISABLED counts as healthy alongside
     * BASELINE_CREATED and AVAILABLE.
     */
    public boolean healthyForCompletedScan() {
        return status == Status.AVAILABLE || status == Status.BASELINE_CREATED || status == Status.DISABLED;
    }
}
