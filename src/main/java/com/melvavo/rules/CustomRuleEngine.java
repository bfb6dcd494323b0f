/*
 * Filters and rewrites a store of diagnostics using a user rule set. A diagnostic is dropped when
 * its id matches a disable pattern or any of its objects matches an ignore pattern. Diagnostics
 * that remain may get an overridden severity and extra preference suggestions. Patterns are
 * compared by matches, which treats each '*' as any run of characters and every other character
 * literally. A null input yields an empty store, and an empty input or a rule set with no rules is
 * returned as is; otherwise a new store is built.
 */
package com.melvavo.rules;

import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticCompatibility;
import com.melvavo.diagnostics.DiagnosticPriority;
import com.melvavo.diagnostics.DiagnosticSeverity;
import com.melvavo.diagnostics.DiagnosticStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Applies curated, user-owned rules. Ignore and disable rules drop matching
 * diagnostics entirely rather than merely down-ranking them.
 */
public final class CustomRuleEngine {
    public DiagnosticStore apply(DiagnosticStore input, CustomRuleSet rules) {
        // Short-circuit when there is nothing to filter or no rules. Because a null input becomes
        // an empty store, callers never get null back.
        if (input == null || input.all().isEmpty() || rules == null || rules.ruleCount() == 0) {
            return input == null ? DiagnosticStore.empty() : input;
        }
        List<Diagnostic> diagnostics = new ArrayList<>();
        for (Diagnostic diagnostic : input.all()) {
            // Dropping happens before any rewriting, so a disabled or ignored diagnostic never
            // gets a severity override or suggestion. One matching object is enough to drop the
            // whole diagnostic.
            if (matchesAny(rules.disabledDiagnosticPatterns(), diagnostic.id())
                    || diagnostic.objects().stream().anyMatch(object -> matchesAny(rules.ignoredObjects(), object))) {
                continue;
            }
            DiagnosticSeverity severity = diagnostic.severity();
            // Every override is checked and the last matching pattern in map order wins. For
            // example, with 'recipe:*' mapped to WARNING and then 'recipe:dup:*' mapped to INFO,
            // the id 'recipe:dup:a' ends up INFO.
            for (Map.Entry<String, DiagnosticSeverity> override : rules.severityOverrides().entrySet()) {
                if (matches(override.getKey(), diagnostic.id())) {
                    severity = override.getValue();
                }
            }
            // A copy, so the original diagnostic's suggestions stay untouched and the comparison
            // below can tell whether anything was added.
            List<String> suggestions = new ArrayList<>(diagnostic.suggestions());
            for (String preferred : rules.preferredObjects()) {
                if (diagnostic.objects().stream().anyMatch(object -> matches(preferred, object))) {
                    String suggestion = "Custom rule preference: prefer " + preferred
                            + " as the canonical object when a fix is reviewed.";
                    // Each preferred pattern adds its sentence at most once, even when several
                    // objects match it or the diagnostic already carries it from an earlier pass.
                    if (!suggestions.contains(suggestion)) {
                        suggestions.add(suggestion);
                    }
                }
            }
            // Rebuilt only when something changed; otherwise the diagnostic is reused. Priority is
            // kept unless the severity changed. In that case it is reassessed from the new
            // severity, outcome, impact scope, occurrence count (1 when there is no occurrence)
            // and issue confidence score.
            if (severity != diagnostic.severity() || !suggestions.equals(diagnostic.suggestions())) {
                diagnostic = new Diagnostic(diagnostic.id(), diagnostic.title(), diagnostic.description(),
                        severity, diagnostic.objects(), DiagnosticCompatibility.legacyMods(diagnostic), diagnostic.actors(),
                        diagnostic.impact(), diagnostic.evidence(), DiagnosticCompatibility.legacyConfidence(diagnostic),
                        diagnostic.issueConfidence(), diagnostic.attributionConfidence(), diagnostic.attributionStatus(),
                        diagnostic.outcome(), diagnostic.category(), diagnostic.sourceSeverity(),
                        severity == diagnostic.severity() ? diagnostic.priority() : DiagnosticPriority.assess(
                                severity, diagnostic.outcome(), diagnostic.impactScope(),
                                diagnostic.occurrence() == null ? 1 : diagnostic.occurrence().count(),
                                diagnostic.issueConfidence().score()),
                        diagnostic.impactScope(), diagnostic.occurrence(), suggestions);
            }
            diagnostics.add(diagnostic);
        }
        return new DiagnosticStore(diagnostics);
    }

    private static boolean matchesAny(Iterable<String> patterns, String value) {
        for (String pattern : patterns) {
            if (matches(pattern, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for a null pattern or value. Without '*' the match is exact equality. With it,
     * each other character is quoted and each '*' becomes '.*', anchored at both ends. So
     * 'worldgen:ore:*' matches 'worldgen:ore:iron' but not 'x:worldgen:ore:iron'.
     */
    static boolean matches(String pattern, String value) {
        if (pattern == null || value == null) {
            return false;
        }
        if (!pattern.contains("*")) {
            return pattern.equals(value);
        }
        StringBuilder regex = new StringBuilder("^");
        for (int index = 0; index < pattern.length(); index++) {
            char character = pattern.charAt(index);
            if (character == '*') {
                regex.append(".*");
            } else {
                regex.append(Pattern.quote(String.valueOf(character)));
            }
        }
        regex.append('$');
        return value.matches(regex.toString());
    }
}
