/*
 * Compares the runtime performance summary against thresholds supplied by the caller and returns
 * at most two diagnostics. Once enough samples exist, at most one tick diagnostic is chosen in
 * priority order: sustained average slowdown as WARNING, otherwise a high p95 as INFO, otherwise a
 * single maximum-tick spike as INFO. A heap-pressure WARNING is checked independently and does not
 * depend on the sample count. All messages format numbers with Locale.ROOT, so decimal separators
 * do not vary with the system locale.
 */
package com.melvavo.analyzer.runtime;

import com.melvavo.diagnostics.Confidence;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticSeverity;
import com.melvavo.diagnostics.Evidence;
import com.melvavo.runtime.PerformanceSummary;
import com.melvavo.runtime.RuntimeState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Produces conservative, evidence-backed performance observations using caller-provided thresholds.
 */
public final class PerformanceAnalyzer {
    /**
     * Tick thresholds are in milliseconds and are compared strictly, so a value equal to the
     * threshold does not trigger. memoryWarnRatio is compared with a used/max fraction using >=.
     */
    public List<Diagnostic> analyze(
            RuntimeState state,
            int minimumSamples,
            double warnAverageMs,
            double warnP95Ms,
            double spikeMs,
            double memoryWarnRatio
    ) {
        PerformanceSummary summary = state.performance();
        List<Diagnostic> diagnostics = new ArrayList<>();
        // Math.max raises a zero or negative minimum to one, so a summary with no samples never
        // yields a tick diagnostic.
        if (summary.samples() >= Math.max(1, minimumSamples)) {
            // For example, with thresholds of 50 ms average and 70 ms p95, an average of 60 ms
            // reports sustained slowdown whatever the p95 is. An average of 40 ms with a p95 of 80
            // ms reports only the tail observation.
            boolean sustainedSlowdown = summary.averageTickMs() > warnAverageMs;
            boolean elevatedTail = summary.p95TickMs() > warnP95Ms;
            // Average slowdown is the sustained-lag signal; P95-only evidence remains
            // a weaker tail-latency observation.
            if (sustainedSlowdown) {
                diagnostics.add(new Diagnostic(
                        "performance:tick_time",
                        "Sustained server tick slowdown observed",
                        String.format(Locale.ROOT,
                                "Average %.2f ms, p95 %.2f ms, estimated TPS %.2f across %d samples.",
                                summary.averageTickMs(), summary.p95TickMs(), summary.estimatedTps(), summary.samples()),
                        DiagnosticSeverity.WARNING,
                        List.of("server_tick"), List.of(),
                        "The average tick duration is above the configured sustained-lag threshold. This measurement does not identify a responsible mod by itself.",
                        List.of(new Evidence("tick_samples", "Measured server tick durations", List.of("server_tick"))),
                        Confidence.of(0.98),
                        List.of("Correlate the slow period with entities, chunks, block entities and runtime events.", "Use a dedicated profiler before attributing lag to a specific mod.")));
            } else if (elevatedTail) {
                diagnostics.add(new Diagnostic(
                        "performance:tick_tail",
                        "Intermittent slow server ticks observed",
                        String.format(Locale.ROOT,
                                "Average %.2f ms remains healthy, while p95 reached %.2f ms across %d samples.",
                                summary.averageTickMs(), summary.p95TickMs(), summary.samples()),
                        DiagnosticSeverity.INFO,
                        List.of("server_tick"), List.of(),
                        "Some sampled ticks crossed the configured tail-latency threshold, but the average tick time does not indicate sustained server lag.",
                        List.of(new Evidence("tick_samples", "Measured server tick durations", List.of("server_tick"))),
                        Confidence.of(0.85),
                        List.of("Watch whether slow ticks become sustained or correlate with specific gameplay activity before taking action.")));
            } else if (summary.maxTickMs() > spikeMs) {
                // Reached only when neither the average nor the p95 crossed its threshold. For
                // example, an average of 20 ms, a p95 of 30 ms and a maximum of 300 ms against a
                // 200 ms spike limit reports a spike.
                diagnostics.add(new Diagnostic(
                        "performance:tick_spike",
                        "Server tick spike observed",
                        String.format(Locale.ROOT, "Maximum sampled tick %.2f ms while average remained %.2f ms.", summary.maxTickMs(), summary.averageTickMs()),
                        DiagnosticSeverity.INFO,
                        List.of("server_tick"), List.of(),
                        "An isolated slow tick was observed; this may be transient and is not enough to identify a cause.",
                        List.of(new Evidence("tick_samples", "Measured server tick durations", List.of("server_tick"))),
                        Confidence.of(0.95),
                        List.of("Watch whether spikes repeat before taking action.")));
            }
        }
        // A non-positive maxMemoryBytes is treated as unknown and skips the check. A ratio exactly
        // equal to the threshold, e.g. 0.9 against 0.9, still warns.
        if (summary.maxMemoryBytes() > 0 && summary.memoryUsageRatio() >= memoryWarnRatio) {
            // Integer division by 1_048_576 rounds both MiB figures down, while the percentage
            // comes from the unrounded ratio.
            diagnostics.add(new Diagnostic(
                    "performance:memory_pressure",
                    "High JVM heap usage observed",
                    String.format(Locale.ROOT, "Heap usage is %.1f%% (%d MiB / %d MiB).",
                            summary.memoryUsageRatio() * 100.0d, summary.usedMemoryBytes() / 1_048_576, summary.maxMemoryBytes() / 1_048_576),
                    DiagnosticSeverity.WARNING,
                    List.of("jvm_heap"), List.of(),
                    "High heap occupancy can increase garbage-collection pressure. It does not prove a memory leak.",
                    List.of(new Evidence("jvm_memory", "Runtime.getRuntime heap counters", List.of("jvm_heap"))),
                    Confidence.of(0.98),
                    List.of("Observe heap usage over time and during identical workloads before concluding there is a leak.")));
        }
        // Returns an unmodifiable copy; the list holds zero, one or two diagnostics.
        return List.copyOf(diagnostics);
    }
}
