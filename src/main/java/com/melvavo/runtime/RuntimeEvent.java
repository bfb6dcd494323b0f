/*
 * One runtime event with a severity, category, source, message and likely mods, plus display and
 * raw timestamps.
 */
package com.melvavo.runtime;

import java.util.List;

/** A compact runtime event. */
public record RuntimeEvent(String timestamp, String rawTimestamp, RuntimeEventSeverity severity,
                           String category, String source, String message,
                           List<String> likelyMods) {
    /**
     * Null timestamps become empty strings and null likelyMods an empty list; a non-null list is
     * copied. Severity, category, source and message may stay null.
     */
    public RuntimeEvent {
        timestamp = timestamp == null ? "" : timestamp;
        rawTimestamp = rawTimestamp == null ? "" : rawTimestamp;
        likelyMods = likelyMods == null ? List.of() : List.copyOf(likelyMods);
    }

    /** Uses the timestamp as the raw timestamp as well. */
    public RuntimeEvent(String timestamp, RuntimeEventSeverity severity, String category,
                        String source, String message, List<String> likelyMods) {
        this(timestamp, timestamp, severity, category, source, message, likelyMods);
    }
}
