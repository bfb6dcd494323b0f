/*
 * Immutable summary of tick timings, threshold counts and peak workload counts; empty() is the
 * value for no samples, with -1 peaks meaning no count was known.
 */
package com.melvavo.runtime.profile;

import java.util.List;

/** Aggregate runtime profiler summary. It deliberately avoids per-entity details. */
public record RuntimeProfileSummary(
        String capturedAt,
        int samples,
        double averageTickMs,
        double p95TickMs,
        double maxTickMs,
        int slowTicks,
        int severeTicks,
        long peakEntities,
        long peakBlockEntities,
        long peakLoadedChunks,
        List<String> observations) {
    public RuntimeProfileSummary {
        // A null observation list becomes an empty one. Any other list is copied, so later changes
        // to the caller's list do not reach the summary.
        observations = observations == null ? List.of() : List.copyOf(observations);
    }

    public static RuntimeProfileSummary empty() {
        return new RuntimeProfileSummary("", 0, 0.0, 0.0, 0.0, 0, 0, -1L, -1L, -1L, List.of());
    }
}
