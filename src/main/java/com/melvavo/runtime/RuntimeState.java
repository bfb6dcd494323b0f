package com.melvavo.runtime;

import java.util.List;

/**
 * Bounded runtime analysis snapshot.
 *
 * @param window metadata about the bounded log/event scan used to build
 * this snapshot
 */
public record RuntimeState(String refreshedAt, List<RuntimeEvent> events,
                           List<CrashFinding> crashes, PerformanceSummary performance,
                           RuntimeWindow window) {
    /**
     * Every component is normalised so consumers never see null. Event and crash lists are copied.
     */
    public RuntimeState {
        refreshedAt = refreshedAt == null ? "" : refreshedAt;
        events = events == null ? List.of() : List.copyOf(events);
        crashes = crashes == null ? List.of() : List.copyOf(crashes);
        performance = performance == null ? PerformanceSummary.empty() : performance;
        window = window == null ? RuntimeWindow.unavailable() : window;
    }

    /** Builds a state without runtime window metadata. */
    public RuntimeState(String refreshedAt, List<RuntimeEvent> events, List<CrashFinding> crashes,
                        PerformanceSummary performance) {
        this(refreshedAt, events, crashes, performance, RuntimeWindow.unavailable());
    }

    /**
     * Also carries an empty refreshedAt, an empty performance summary and an unavailable window.
     */
    public static RuntimeState empty() {
        return new RuntimeState("", List.of(), List.of(), PerformanceSummary.empty(),
                RuntimeWindow.unavailable());
    }
}
