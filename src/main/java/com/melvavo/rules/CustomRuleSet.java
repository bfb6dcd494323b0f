/*
 * Holds the parsed rules as read-only collections in loading order, together with the names of the
 * files read and the warnings gathered while loading.
 */
package com.melvavo.rules;

import com.melvavo.diagnostics.DiagnosticSeverity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Immutable set of local rules loaded from *.rules files. */
public record CustomRuleSet(Set<String> ignoredObjects, List<String> preferredObjects,
                            List<String> disabledDiagnosticPatterns,
                            Map<String, DiagnosticSeverity> severityOverrides, List<String> sourceFiles,
                            List<String> warnings) {
    public CustomRuleSet {
        // Each collection is copied, so later changes to the caller's collections do not show
        // through. The linked set and map keep insertion order, which the engine relies on when
        // choosing among severity overrides. List.copyOf rejects null elements.
        ignoredObjects = Collections.unmodifiableSet(new LinkedHashSet<>(
                ignoredObjects == null ? Set.of() : ignoredObjects));
        preferredObjects = List.copyOf(preferredObjects == null ? List.of() : preferredObjects);
        disabledDiagnosticPatterns = List.copyOf(disabledDiagnosticPatterns == null ? List.of()
                : disabledDiagnosticPatterns);
        severityOverrides = Collections.unmodifiableMap(new LinkedHashMap<>(
                severityOverrides == null ? Map.of() : severityOverrides));
        sourceFiles = List.copyOf(sourceFiles == null ? List.of() : sourceFiles);
        warnings = List.copyOf(warnings == null ? List.of() : warnings);
    }

    public static CustomRuleSet empty() {
        return new CustomRuleSet(Set.of(), List.of(), List.of(), Map.of(), List.of(), List.of());
    }

    /**
     * Counts only the four rule kinds, not source files or warnings, and entries already merged by
     * the set and map count once. A zero here makes the engine return its input unchanged.
     */
    public int ruleCount() {
        return ignoredObjects.size() + preferredObjects.size()
                + disabledDiagnosticPatterns.size() + severityOverrides.size();
    }
}
