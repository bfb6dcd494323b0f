/*
 * Carries the result of a version comparison: both fingerprints and their kinds, the modpack diff,
 * diagnostic id lists, the full diagnostic delta and the runtime window on each side. The
 * canonical constructor replaces null members with empty or UNKNOWN values and copies the lists.
 * The shorter constructors fill the members they omit with those same defaults. The baseline
 * factories describe a state with only a current side and no comparison, with available set to
 * false.
 */
package com.melvavo.diff;

import com.melvavo.runtime.RuntimeWindow;

import java.util.List;

public record VersionImpactReport(boolean available,
                                  boolean diagnosticHistoryAvailable,
                                  String beforeFingerprint,
                                  FingerprintKind beforeFingerprintKind,
                                  String afterFingerprint,
                                  FingerprintKind afterFingerprintKind,
                                  ModpackDiff diff,
                                  List<String> newDiagnosticIds,
                                  List<String> resolvedDiagnosticIds,
                                  List<String> changedModIds,
                                  DiagnosticDelta diagnosticDelta,
                                  RuntimeWindow previousRuntimeWindow,
                                  RuntimeWindow currentRuntimeWindow) {
    /**
     * Fingerprint strings are left as given and can stay null; the analyzer and the baseline
     * factories map null to an empty string before calling. List.copyOf makes each list
     * unmodifiable and rejects null elements.
     */
    public VersionImpactReport {
        beforeFingerprintKind = beforeFingerprintKind == null ? FingerprintKind.UNKNOWN : beforeFingerprintKind;
        afterFingerprintKind = afterFingerprintKind == null ? FingerprintKind.UNKNOWN : afterFingerprintKind;
        diff = diff == null ? ModpackDiff.empty() : diff;
        newDiagnosticIds = newDiagnosticIds == null ? List.of() : List.copyOf(newDiagnosticIds);
        resolvedDiagnosticIds = resolvedDiagnosticIds == null ? List.of() : List.copyOf(resolvedDiagnosticIds);
        changedModIds = changedModIds == null ? List.of() : List.copyOf(changedModIds);
        diagnosticDelta = diagnosticDelta == null ? DiagnosticDelta.empty() : diagnosticDelta;
        previousRuntimeWindow = previousRuntimeWindow == null ? RuntimeWindow.unavailable() : previousRuntimeWindow;
        currentRuntimeWindow = currentRuntimeWindow == null ? RuntimeWindow.unavailable() : currentRuntimeWindow;
    }

    /**
     * Omits both runtime windows, which default to unavailable.
     */
    public VersionImpactReport(boolean available,
                               boolean diagnosticHistoryAvailable,
                               String beforeFingerprint,
                               FingerprintKind beforeFingerprintKind,
                               String afterFingerprint,
                               FingerprintKind afterFingerprintKind,
                               ModpackDiff diff,
                               List<String> newDiagnosticIds,
                               List<String> resolvedDiagnosticIds,
                               List<String> changedModIds,
                               DiagnosticDelta diagnosticDelta) {
        this(available, diagnosticHistoryAvailable, beforeFingerprint, beforeFingerprintKind,
            afterFingerprint, afterFingerprintKind, diff, newDiagnosticIds, resolvedDiagnosticIds,
            changedModIds, diagnosticDelta, RuntimeWindow.unavailable(), RuntimeWindow.unavailable());
    }

    /**
     * Omits the delta and the windows. The delta is empty, so its detailed lists hold nothing even
     * when the flat id lists are filled.
     */
    public VersionImpactReport(boolean available,
                               boolean diagnosticHistoryAvailable,
                               String beforeFingerprint,
                               FingerprintKind beforeFingerprintKind,
                               String afterFingerprint,
                               FingerprintKind afterFingerprintKind,
                               ModpackDiff diff,
                               List<String> newDiagnosticIds,
                               List<String> resolvedDiagnosticIds,
                               List<String> changedModIds) {
        this(available, diagnosticHistoryAvailable, beforeFingerprint, beforeFingerprintKind,
            afterFingerprint, afterFingerprintKind, diff, newDiagnosticIds, resolvedDiagnosticIds,
            changedModIds, DiagnosticDelta.empty(), RuntimeWindow.unavailable(), RuntimeWindow.unavailable());
    }

    /**
     * Also omits both fingerprint kinds, which become UNKNOWN.
     */
    public VersionImpactReport(boolean available,
                               boolean diagnosticHistoryAvailable,
                               String beforeFingerprint,
                               String afterFingerprint,
                               ModpackDiff diff,
                               List<String> newDiagnosticIds,
                               List<String> resolvedDiagnosticIds,
                               List<String> changedModIds) {
        this(available, diagnosticHistoryAvailable, beforeFingerprint, FingerprintKind.UNKNOWN,
            afterFingerprint, FingerprintKind.UNKNOWN, diff, newDiagnosticIds, resolvedDiagnosticIds,
            changedModIds, DiagnosticDelta.empty(), RuntimeWindow.unavailable(), RuntimeWindow.unavailable());
    }

    /**
     * The current state goes on the after side, and the before side is an empty fingerprint with
     * kind UNKNOWN. Both flags are false and no ids or diff entries are reported.
     */
    public static VersionImpactReport baseline(String currentFingerprint, FingerprintKind currentFingerprintKind,
                                               RuntimeWindow currentRuntimeWindow) {
        return new VersionImpactReport(false, false, "", FingerprintKind.UNKNOWN,
            currentFingerprint == null ? "" : currentFingerprint,
            currentFingerprintKind == null ? FingerprintKind.UNKNOWN : currentFingerprintKind,
            ModpackDiff.empty(), List.of(), List.of(), List.of(), DiagnosticDelta.empty(),
            RuntimeWindow.unavailable(), currentRuntimeWindow == null ? RuntimeWindow.unavailable() : currentRuntimeWindow);
    }

    public static VersionImpactReport baseline(RuntimeWindow currentRuntimeWindow) {
        return baseline("", FingerprintKind.UNKNOWN, currentRuntimeWindow);
    }

    /**
     * A baseline with no fingerprint and no runtime window; the analyzer returns this when either
     * snapshot is null.
     */
    public static VersionImpactReport unavailable() {
        return baseline(RuntimeWindow.unavailable());
    }
}
