/*
 * Summarizes one crash report. Null lists become empty and other lists are copied into
 * unmodifiable ones, while the remaining fields are stored as given.
 */
package com.melvavo.runtime;

import java.util.List;

/** A compact summary of a crash report. */
public record CrashFinding(String reportFile, String modifiedAt, String exceptionType,
                           String summary, List<String> likelyMods, double involvementConfidence,
                           List<String> stackPreview, boolean truncated) {
    public CrashFinding {
        likelyMods = likelyMods == null ? List.of() : List.copyOf(likelyMods);
        stackPreview = stackPreview == null ? List.of() : List.copyOf(stackPreview);
    }
}
