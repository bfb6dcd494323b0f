/*
 * Report records for fix history whose compact constructors replace every null reference component
 * with a neutral default, so readers can use any field without null checks. The outer record
 * carries an availability flag and error text, Summary holds the status counts plus a tally per
 * source-hash state, and each Entry describes one history record.
 */
package com.melvavo.report;

import com.melvavo.fixes.FixHistoryStatus;
import com.melvavo.fixes.FixSafetyLevel;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Snapshot of fix-history entries with their safety metadata, lifecycle state, change states and
 * source-hash comparison against the latest scan.
 */
public record FixStateReport(boolean available, String error, Summary summary, List<Entry> entries) {

    /**
     * List.copyOf throws NullPointerException if any entry in the list is null.
     */
    public FixStateReport {
        error = error == null ? "" : error;
        summary = summary == null ? Summary.empty() : summary;
        entries = entries == null ? List.of() : List.copyOf(entries);
    }

    /**
     * Sets available to false with empty content; the constructor turns a null error into an empty
     * string.
     */
    public static FixStateReport unavailable(String error) {
        return new FixStateReport(false, error, Summary.empty(), List.of());
    }

    /**
     * Differs from unavailable(): available is true, error is empty and there are no entries.
     */
    public static FixStateReport empty() {
        return new FixStateReport(true, "", Summary.empty(), List.of());
    }

    public enum SourceHashState {
        MATCH_LATEST_SCAN,
        MISMATCH_LATEST_SCAN,
        SOURCE_NOT_IN_LATEST_SCAN,
        GENERATED_NOT_IN_LATEST_SCAN,
        PARTIAL,
        NOT_APPLICABLE,
        UNKNOWN
    }

    public record Summary(int historyEntries, int staged, int applied, int pending,
                          int rolledBack, int superseded, int failed, int activeGenerated,
                          int scanConfirmed, Map<String, Integer> sourceHashStates) {
        public Summary {
            // The tally is copied into a TreeMap so states come out sorted by key, then wrapped
            // read-only; a null map becomes an empty map.
            sourceHashStates = sourceHashStates == null ? Map.of() : Collections.unmodifiableMap(new TreeMap<>(sourceHashStates));
        }

        public static Summary empty() {
            return new Summary(0, 0, 0, 0, 0, 0, 0, 0, 0, Map.of());
        }
    }

    public record Entry(String historyId, String diagnosticId, String fixPlanId, String title,
                        String baseAvailability, FixSafetyLevel resolvedSafety,
                        FixHistoryStatus lifecycleStatus, String selectedProvider,
                        List<String> targetResources, String recordedAt,
                        boolean sourceVerifiedAtAction, boolean activeGeneratedLayer,
                        boolean confirmedByLatestScan, String currentChangeState,
                        String targetCurrentChangeState, boolean currentChangeAppliesToEntry,
                        SourceHashState sourceHashState, String snapshotFingerprint) {
        public Entry {
            historyId = historyId == null ? "" : historyId;
            diagnosticId = diagnosticId == null ? "" : diagnosticId;
            fixPlanId = fixPlanId == null ? "" : fixPlanId;
            title = title == null ? "" : title;
            // A blank value falls back to "UNKNOWN", not just a null one; the two change-state
            // strings below are handled the same way.
            baseAvailability = baseAvailability == null || baseAvailability.isBlank() ? "UNKNOWN" : baseAvailability;
            // A missing safety level becomes UNSUPPORTED and a missing lifecycle status becomes
            // FAILED, so an incomplete entry counts as failed and unsupported rather than as a
            // success.
            resolvedSafety = resolvedSafety == null ? FixSafetyLevel.UNSUPPORTED : resolvedSafety;
            lifecycleStatus = lifecycleStatus == null ? FixHistoryStatus.FAILED : lifecycleStatus;
            selectedProvider = selectedProvider == null ? "" : selectedProvider;
            targetResources = targetResources == null ? List.of() : List.copyOf(targetResources);
            recordedAt = recordedAt == null ? "" : recordedAt;
            // The defaults differ: currentChangeState becomes "NOT_APPLICABLE" while
            // targetCurrentChangeState becomes "NONE".
            currentChangeState = currentChangeState == null || currentChangeState.isBlank() ? "NOT_APPLICABLE" : currentChangeState;
            targetCurrentChangeState = targetCurrentChangeState == null || targetCurrentChangeState.isBlank() ? "NONE" : targetCurrentChangeState;
            sourceHashState = sourceHashState == null ? SourceHashState.UNKNOWN : sourceHashState;
            snapshotFingerprint = snapshotFingerprint == null ? "" : snapshotFingerprint;
        }
    }
}
