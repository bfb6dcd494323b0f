/*
 * Snapshot of tick timings and server counters. empty() reports 20 TPS and -1 for the entity,
 * block-entity and loaded-chunk counts.
 */
package com.melvavo.runtime;

/** Latest sampled tick timings and JVM/server counters. */
public record PerformanceSummary(String capturedAt, int samples, double averageTickMs, double p95TickMs,
                                 double maxTickMs, double estimatedTps, long usedMemoryBytes,
                                 long maxMemoryBytes, int players, int dimensions, long entities,
                                 long blockEntities, long loadedChunks) {
    public static PerformanceSummary empty() {
        return new PerformanceSummary("", 0, 0.0D, 0.0D, 0.0D, 20.0D,
                0L, 0L, 0, 0, -1L, -1L, -1L);
    }

    public double memoryUsageRatio() {
        // Zero when the maximum is not positive; for example, 512 MiB used of 2048 MiB gives 0.25.
        return maxMemoryBytes <= 0L ? 0.0D : (double) usedMemoryBytes / (double) maxMemoryBytes;
    }
}
