/*
 * Describes the time range and limits of the events behind a runtime snapshot, with counts
 * normalized on construction.
 */
package com.melvavo.runtime;

/** Metadata about which runtime records contributed to a snapshot. */
public record RuntimeWindow(boolean available, String startTime, String endTime,
                            boolean truncated, boolean eventLimitTruncated, boolean logTailTruncated,
                            int retainedEventCount, int observedEventCount, int configuredLimit) {
    public RuntimeWindow {
        startTime = startTime == null ? "" : startTime;
        endTime = endTime == null ? "" : endTime;
        // Counts are clamped: retained is at least 0 and observed at least retained, so retained
        // 50 with observed 10 becomes 50 and 50. truncated is forced true when either specific
        // truncation flag is set.
        retainedEventCount = Math.max(0, retainedEventCount);
        observedEventCount = Math.max(retainedEventCount, observedEventCount);
        configuredLimit = Math.max(0, configuredLimit);
        truncated = truncated || eventLimitTruncated || logTailTruncated;
    }

    public static RuntimeWindow unavailable() {
        return new RuntimeWindow(false, "", "", false, false, false, 0, 0, 0);
    }
}
