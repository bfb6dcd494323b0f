/*
 * Runs a fixed list of analyzers in order over one snapshot and graph, keeps only diagnostics at
 * or above the configured confidence floor, and wraps them in a DiagnosticStore. Each run also
 * times every analyzer and publishes those times as an unmodifiable map for later callers.
 */
package com.melvavo.analyzer;

import com.melvavo.config.MelvaVoConfig;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticStore;
import com.melvavo.graph.Graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AnalyzerEngine {
    private final List<Analyzer> analyzers;
    /**
     * Replaced as a whole at the end of each completed run; volatile so other threads see the
     * newest map.
     */
    private volatile Map<String, Long> lastAnalyzerDurationsMs = Map.of();

    public AnalyzerEngine(List<Analyzer> analyzers) {
        this.analyzers = List.copyOf(analyzers);
    }

    public DiagnosticStore analyze(ModpackSnapshot snapshot, Graph graph) {
        // Read once per call, so every analyzer in one run is filtered against the same threshold.
        double minimumConfidence = MelvaVoConfig.MIN_DIAGNOSTIC_CONFIDENCE.get().doubleValue();
        List<Diagnostic> diagnostics = new ArrayList<>();
        Map<String, Long> timings = new LinkedHashMap<>();
        for (Analyzer analyzer : analyzers) {
            long started = System.nanoTime();
            try {
                // Drop diagnostics below the configured confidence threshold.
                diagnostics.addAll(analyzer.analyze(snapshot, graph).stream()
                        .filter(diagnostic -> diagnostic.issueConfidence().score() >= minimumConfidence)
                        .toList());
            } finally {
                // Runs even when an analyzer throws, but the exception still escapes, so that run
                // publishes no timings and returns no store. Analyzers with the same simple class
                // name share one key, and the later time overwrites the earlier.
                timings.put(analyzer.getClass().getSimpleName(), elapsedMs(started));
            }
        }
        lastAnalyzerDurationsMs = Collections.unmodifiableMap(new LinkedHashMap<>(timings));
        return new DiagnosticStore(diagnostics);
    }

    public Map<String, Long> lastAnalyzerDurationsMs() {
        return lastAnalyzerDurationsMs;
    }

    private static long elapsedMs(long startedNanos) {
        // Integer division truncates, e.g. 2,999,999 ns gives 2 ms; the max keeps a negative
        // difference from being reported.
        return Math.max(0L, (System.nanoTime() - startedNanos) / 1_000_000L);
    }
}
