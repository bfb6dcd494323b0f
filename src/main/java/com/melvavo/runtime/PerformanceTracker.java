/*
 * Keeps a sliding window of recent tick durations plus the latest server counters, and turns them
 * into a PerformanceSummary on request. Every method is synchronized on the tracker, so record can
 * run on the server thread while snapshot is read from elsewhere. Each accepted sample bumps a
 * revision counter. snapshot reuses its last summary until 20 more samples have arrived, which
 * avoids re-sorting the window on every read.
 */
package com.melvavo.runtime;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Thread-safe bounded tick-duration tracker for server-thread samples. */
public final class PerformanceTracker {
    private static final long SUMMARY_REFRESH_SAMPLES = 20L;

    private final ArrayDeque<Double> tickSamples = new ArrayDeque<>();
    private RuntimeMetrics latestMetrics = RuntimeMetrics.unavailable();
    private long revision;
    private long summarizedRevision;
    private boolean hasCachedSummary;
    private PerformanceSummary cachedSummary = PerformanceSummary.empty();

    public synchronized void record(double tickMillis, RuntimeMetrics metrics, int maxSamples) {
        // NaN, infinite and negative durations are ignored and do not advance the revision.
        if (!Double.isFinite(tickMillis) || tickMillis < 0.0D) {
            return;
        }
        tickSamples.addLast(tickMillis);
        // The window never shrinks below 20 samples; with maxSamples 5 it still keeps the last 20.
        while (tickSamples.size() > Math.max(20, maxSamples)) {
            tickSamples.removeFirst();
        }
        // A null metrics argument keeps the previous counters.
        if (metrics != null) {
            latestMetrics = metrics;
        }
        revision++;
    }

    public synchronized void clear() {
        tickSamples.clear();
        latestMetrics = RuntimeMetrics.unavailable();
        revision = 0L;
        summarizedRevision = 0L;
        hasCachedSummary = false;
        cachedSummary = PerformanceSummary.empty();
    }

    public synchronized PerformanceSummary snapshot() {
        // A cached zero-sample summary is reused only while the window is still empty, so the
        // first recorded tick forces a fresh summary. Otherwise the cache lasts until 20 samples
        // have been recorded since it was built; for example, built at revision 40, it is reused
        // through revision 59.
        if (hasCachedSummary && (cachedSummary.samples() != 0 || tickSamples.isEmpty())
                && revision - summarizedRevision < SUMMARY_REFRESH_SAMPLES) {
            return cachedSummary;
        }
        Runtime runtime = Runtime.getRuntime();
        // Heap use is read when the summary is built, not when samples are recorded.
        long used = runtime.totalMemory() - runtime.freeMemory();
        long max = runtime.maxMemory();
        if (tickSamples.isEmpty()) {
            cachedSummary = new PerformanceSummary(Instant.now().toString(), 0, 0.0D, 0.0D, 0.0D, 20.0D,
                    used, max, latestMetrics.players(), latestMetrics.dimensions(),
                    latestMetrics.entities(), latestMetrics.blockEntities(), latestMetrics.loadedChunks());
            summarizedRevision = revision;
            hasCachedSummary = true;
            return cachedSummary;
        }
        List<Double> sorted = new ArrayList<>(tickSamples);
        double sum = 0.0D;
        double maximum = 0.0D;
        for (double value : sorted) {
            sum += value;
            maximum = Math.max(maximum, value);
        }
        double average = sum / sorted.size();
        sorted.sort(Comparator.naturalOrder());
        // Nearest-rank 95th percentile. With 20 samples, ceil(19) - 1 gives index 18, the 19th
        // smallest; with one sample the index is 0.
        int p95Index = Math.min(sorted.size() - 1, Math.max(0, (int) Math.ceil(sorted.size() * 0.95D) - 1));
        double p95 = sorted.get(p95Index);
        // A tick is treated as 50 ms at 20 TPS. An average of 62.5 ms gives 16 TPS, and averages
        // under 50 ms are capped at 20.
        double tps = average <= 0.0D ? 20.0D : Math.min(20.0D, 1000.0D / average);
        cachedSummary = new PerformanceSummary(Instant.now().toString(), sorted.size(), average, p95,
                maximum, tps, used, max, latestMetrics.players(), latestMetrics.dimensions(),
                latestMetrics.entities(), latestMetrics.blockEntities(), latestMetrics.loadedChunks());
        summarizedRevision = revision;
        hasCachedSummary = true;
        return cachedSummary;
    }
}
