/*
 * Decides whether a diagnostic concerns a given mod or target, comparing strings
 * case-insensitively. relatedToTarget expands the target into aliases with targetAliases. It then
 * checks the diagnostic id, its objects, each evidence's objects, its subject and its occurrence's
 * affected targets in that order. Only when all of these fail does it fall back to relatedToMod
 * with the provider mod id.
 */
package com.melvavo.diagnostics;

import com.melvavo.graph.GraphIds;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class DiagnosticRelations {
    private DiagnosticRelations() {
    }

    public static boolean relatedToMod(Diagnostic diagnostic, String modId) {
        if (diagnostic == null || modId == null || modId.isBlank()) {
            return false;
        }
        // Matches when any attributed actor id equals the mod id, ignoring case; there is no
        // prefix or partial matching.
        return DiagnosticAttribution.actorIds(diagnostic).stream()
                .anyMatch(actor -> equalsIgnoreCase(actor, modId));
    }

    public static boolean relatedToTarget(Diagnostic diagnostic, String target) {
        return relatedToTarget(diagnostic, target, null);
    }

    public static boolean relatedToTarget(Diagnostic diagnostic, String target, String providerModId) {
        if (diagnostic == null) {
            return false;
        }

        Set<String> aliases = targetAliases(target);
        if (aliases.stream().anyMatch(alias -> equalsIgnoreCase(diagnostic.id(), alias))) {
            return true;
        }
        if (containsExact(diagnostic.objects(), aliases)) {
            return true;
        }
        if (diagnostic.evidence().stream().anyMatch(evidence -> containsExact(evidence.objects(), aliases))) {
            return true;
        }
        if (diagnostic.subject() != null) {
            String subjectId = diagnostic.subject().id();
            // A subject matches by its bare id or in type:id form, so the alias item:foo matches a
            // subject of type item with id foo.
            String typedSubject = diagnostic.subject().type() + ":" + subjectId;
            if (aliases.stream().anyMatch(alias -> equalsIgnoreCase(alias, subjectId)
                    || equalsIgnoreCase(alias, typedSubject))) {
                return true;
            }
        }
        if (diagnostic.occurrence() != null
                && containsExact(diagnostic.occurrence().affectedTargets(), aliases)) {
            return true;
        }

        // The provider mod is tried only after every direct check has failed; a null or blank
        // provider gives false.
        return providerModId != null && !providerModId.isBlank() && relatedToMod(diagnostic, providerModId);
    }

    /**
     * Returns an insertion-ordered set that starts with the target itself. For null or blank input
     * the set is empty, so every alias check in relatedToTarget fails and only the provider-mod
     * fallback remains.
     */
    public static Set<String> targetAliases(String target) {
        LinkedHashSet<String> aliases = new LinkedHashSet<>();
        if (target == null || target.isBlank()) {
            return aliases;
        }
        aliases.add(target);
        String logical = GraphIds.logicalObjectId(target);
        if (!logical.isBlank()) {
            aliases.add(logical);
        }
        // A leading # is stripped to give the bare id, so #foo also adds foo. A tag: prefix
        // instead adds the logical id with # in front. A lone # adds nothing beyond itself.
        if (target.startsWith("#") && target.length() > 1) {
            aliases.add(target.substring(1));
        } else if (target.startsWith("tag:")) {
            aliases.add("#" + logical);
        }
        return aliases;
    }

    /**
     * Case-insensitive any-match between a list and the alias set. It returns false when either
     * side is null or empty, and null list entries never match.
     */
    private static boolean containsExact(List<String> values, Set<String> aliases) {
        if (values == null || values.isEmpty() || aliases.isEmpty()) {
            return false;
        }
        for (String value : values) {
            for (String alias : aliases) {
                if (equalsIgnoreCase(value, alias)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null on either side never counts as equal, so two nulls do not match.
     */
    private static boolean equalsIgnoreCase(String left, String right) {
        return left != null && right != null && left.equalsIgnoreCase(right);
    }
}
