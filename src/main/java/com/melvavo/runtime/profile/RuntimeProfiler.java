/*
 * Keeps a bounded window of tick samples and reduces it to a summary. record appends each finite,
 * non-negative tick duration and drops the oldest samples once the cap is passed. snapshot
 * computes the average, p95, max, threshold counts and peak metrics over the window. A built
 * summary is reused until 20 more samples arrive or the thresholds change. clear resets the
 * window, the sequence counter and the cache together, and every public method synchronizes on the
 * instance.
 */
package com.melvavo.runtime.profile;

import com.melvavo.runtime.RuntimeMetrics;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Owns profiler samples and memoizes summaries between small tick batches. */
public final class RuntimeProfiler {
    /**
     * Number of new samples after which a cached summary is rebuilt even when the thresholds are
     * unchanged.
     */
    private static final long SUMMARY_REFRESH_SAMPLES = 20L;

    private final ArrayDeque<RuntimeProfileSample> samples = new ArrayDeque<>();
    /**
     * Counts all recorded samples. It does not drop when old samples are evicted, so it keeps
     * measuring how many samples arrived since the last rebuild.
     */
    private long sequence;
    /**
     * Value of sequence at the last rebuild; sequence minus this gives how many samples the cached
     * summary has not seen.
     */
    private long summarizedSequence;
    private boolean hasCachedSummary;
    private double cachedSlowTickMs = Double.NaN;
    private double cachedSevereTickMs = Double.NaN;
    private RuntimeProfileSummary cachedSummary = RuntimeProfileSummary.empty();

    /**
     * Negative, NaN or infinite durations are silently discarded and do not advance the sequence.
     */
    public synchronized void record(double tickMillis, RuntimeMetrics metrics, int maxSamples) {
        if (!Double.isFinite(tickMillis) || tickMillis < 0.0D) {
            return;
        }
        // The pre-increment makes the first sample 1. Null metrics are replaced so snapshot can
        // read counts without null checks.
        samples.addLast(new RuntimeProfileSample(++sequence, tickMillis,
                metrics == null ? RuntimeMetrics.unavailable() : metrics));
        // The cap never falls below 20, so maxSamples 5 still keeps 20 samples.
        int cap = Math.max(20, maxSamples);
        while (samples.size() > cap) {
            samples.removeFirst();
        }
    }

    public synchronized void clear() {
        samples.clear();
        sequence = 0L;
        summarizedSequence = 0L;
        hasCachedSummary = false;
        cachedSlowTickMs = Double.NaN;
        cachedSevereTickMs = Double.NaN;
        cachedSummary = RuntimeProfileSummary.empty();
    }

    public synchronized RuntimeProfileSummary snapshot(double slowTickMs, double severeTickMs) {
        // Negative thresholds clamp to 0. Severe is raised to at least slow, so slow 50 with
        // severe 30 becomes 50 and 50, and every severe tick also counts as slow.
        double effectiveSlowTickMs = Math.max(0.0D, slowTickMs);
        double effectiveSevereTickMs = Math.max(effectiveSlowTickMs, severeTickMs);
        // An empty window returns an empty summary without touching the cache.
        if (samples.isEmpty()) {
            return RuntimeProfileSummary.empty();
        }
        boolean thresholdsUnchanged = Double.compare(cachedSlowTickMs, effectiveSlowTickMs) == 0
                && Double.compare(cachedSevereTickMs, effectiveSevereTickMs) == 0;
        // hasCachedSummary guards the first call. After that, the cache is served only while both
        // thresholds match and fewer than 20 samples have arrived since the rebuild.
        if (hasCachedSummary && thresholdsUnchanged && sequence - summarizedSequence < SUMMARY_REFRESH_SAMPLES) {
            return cachedSummary;
        }
        List<Double> durations = new ArrayList<>(samples.size());
        double sum = 0.0D;
        double max = 0.0D;
        int slow = 0;
        int severe = 0;
        long peakEntities = -1L;
        long peakBlockEntities = -1L;
        long peakChunks = -1L;
        for (RuntimeProfileSample sample : samples) {
            double value = sample.tickMillis();
            durations.add(value);
            sum += value;
            max = Math.max(max, value);
            // Both thresholds are inclusive, so a tick exactly at the threshold counts.
            if (value >= effectiveSlowTickMs) {
                slow++;
            }
            if (value >= effectiveSevereTickMs) {
                severe++;
            }
            RuntimeMetrics metrics = sample.metrics();
            peakEntities = maxKnown(peakEntities, metrics.entities());
            peakBlockEntities = maxKnown(peakBlockEntities, metrics.blockEntities());
            peakChunks = maxKnown(peakChunks, metrics.loadedChunks());
        }
        durations.sort(Comparator.naturalOrder());
        // This is the nearest-rank p95. With 20 samples, ceil(19) - 1 gives index 18, the 19th
        // smallest; with 1 sample it gives index 0.
        int p95Index = Math.min(durations.size() - 1, Math.max(0, (int) Math.ceil(durations.size() * 0.95D) - 1));
        double p95 = durations.get(p95Index);
        double average = sum / durations.size();
        List<String> observations = new ArrayList<>();
        if (slow > 0) {
            observations.add(slow + " tick(s) reached the slow threshold of "
                    + format(effectiveSlowTickMs) + " ms.");
        }
        if (severe > 0) {
            observations.add(severe + " tick(s) reached the severe threshold of "
                    + format(effectiveSevereTickMs) + " ms.");
        }
        if (peakEntities >= 0L) {
            observations.add("Peak observed entities: " + peakEntities + ".");
        }
        if (peakBlockEntities >= 0L) {
            observations.add("Peak observed block entities: " + peakBlockEntities + ".");
        }
        if (peakChunks >= 0L) {
            observations.add("Peak observed loaded chunks: " + peakChunks + ".");
        }
        // This sentence is always appended last, after the threshold and peak lines.
        observations.add("Profiler observations describe server workload only; they do not attribute cost to a specific mod.");
        // capturedAt is the rebuild time, so a cached summary returned later still carries the
        // earlier timestamp.
        cachedSummary = new RuntimeProfileSummary(Instant.now().toString(), durations.size(), average, p95, max,
                slow, severe, peakEntities, peakBlockEntities, peakChunks, observations);
        summarizedSequence = sequence;
        cachedSlowTickMs = effectiveSlowTickMs;
        cachedSevereTickMs = effectiveSevereTickMs;
        hasCachedSummary = true;
        return cachedSummary;
    }

    /**
     * A negative candidate means the count was unknown and is ignored, so a peak stays -1 if no
     * sample reported that count.
     */
    private static long maxKnown(long current, long candidate) {
        return candidate < 0L ? current : Math.max(current, candidate);
    }

    private static String format(double value) {
        // Locale.ROOT keeps a dot decimal separator whatever the default locale is.
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
