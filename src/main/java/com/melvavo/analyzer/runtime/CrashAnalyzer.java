/*
 * Turns each crash recorded in the runtime state into one WARNING diagnostic that points at the
 * report file and cites the exception type and summary. Each diagnostic carries evidence for the
 * report itself, for any mods the report mentions, and for truncated input. Its id is built from
 * the report file name through DiagnosticIds.stableToken.
 */
package com.melvavo.analyzer.runtime;

import com.melvavo.diagnostics.Confidence;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticIds;
import com.melvavo.diagnostics.DiagnosticSeverity;
import com.melvavo.diagnostics.Evidence;
import com.melvavo.runtime.CrashFinding;
import com.melvavo.runtime.RuntimeState;

import java.util.ArrayList;
import java.util.List;

/** Correlates recent bounded crash reports with stable, non-performance diagnostics. */
public final class CrashAnalyzer {
    /**
     * Emits exactly one diagnostic per crash, in the order state.crashes() yields them, so an
     * empty crash list gives an empty result.
     */
    public List<Diagnostic> analyze(RuntimeState state) {
        List<Diagnostic> diagnostics = new ArrayList<>();
        for (CrashFinding crash : state.crashes()) {
            List<Evidence> evidence = new ArrayList<>();
            evidence.add(new Evidence("crash_report", "Crash report " + crash.reportFile() + " contains " + crash.exceptionType(), List.of(crash.reportFile())));
            // Mod evidence is added only when the crash lists likely mods, so each diagnostic
            // carries one to three evidence entries.
            if (!crash.likelyMods().isEmpty()) evidence.add(new Evidence("mod_mentions", "Crash-relevant sections/stack frames mention: " + String.join(", ", crash.likelyMods()), crash.likelyMods()));
            if (crash.truncated()) evidence.add(new Evidence("truncated_crash_report", "Only the first 2 MiB of this crash report were analyzed; later causes or suspected-mod sections may be missing.", List.of(crash.reportFile())));
            // Confidence is a fixed 0.98 when no mods are listed; otherwise it is the crash's own
            // involvement confidence. A truncated report also appends a sentence to the
            // explanation text.
            diagnostics.add(new Diagnostic(
                    "crash:" + DiagnosticIds.stableToken(crash.reportFile()),
                    "Recent historical crash report detected",
                    crash.exceptionType() + ": " + crash.summary(),
                    DiagnosticSeverity.WARNING,
                    List.of(crash.reportFile()), crash.likelyMods(),
                    "A crash report from a previous run was found. It is historical evidence, not proof that the currently running session is unhealthy; listed mods come only from crash-relevant sections/stack frames and remain potential involvement unless the report explicitly identifies them."
                    + (crash.truncated() ? " The analyzed input was truncated." : ""), evidence,
                    Confidence.of(crash.likelyMods().isEmpty() ? 0.98 : crash.involvementConfidence()),
                    List.of("Open the crash report and inspect its first exception/stack frames.", "Compare likely involved mods with dependency/resource/runtime diagnostics.")));
        }
        // Returns an unmodifiable copy, so callers cannot change the list built here.
        return List.copyOf(diagnostics);
    }
}
