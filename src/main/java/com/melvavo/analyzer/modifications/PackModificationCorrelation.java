/*
 * Merges pack-level modification diagnostics into higher-priority diagnostics that point at the
 * same object. apply first indexes each "pack_modification" diagnostic under normalized
 * correlation keys such as "recipe|<id>", "tag|<registry>|<id>" or "worldgen|<type>|<id>". It then
 * walks the list again, builds keys of the same shape for each non-INFO diagnostic, and keeps only
 * the matches whose domains agree. Each matched diagnostic is rebuilt with the modification's
 * source actors, mod ids, evidence and a review suggestion. Every modification that was linked
 * this way is then dropped from the result, and input order is kept throughout by linked
 * collections.
 */
package com.melvavo.analyzer.modifications;

import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticActor;
import com.melvavo.diagnostics.DiagnosticActorRole;
import com.melvavo.diagnostics.DiagnosticCompatibility;
import com.melvavo.diagnostics.DiagnosticPriority;
import com.melvavo.diagnostics.Evidence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PackModificationCorrelation {
    /**
     * Evidence code whose objects list a modification's explicit correlation keys; only when it
     * yields no keys do they fall back to legacyPackTarget.
     */
    private static final String CORRELATION_EVIDENCE = "PACK_CORRELATION_TARGETS";
    /**
     * Public so later reporting can split these entries back apart; each object reads
     * "<modification id> :: <matched key>", e.g. "m1 :: recipe|a:b".
     */
    public static final String RELATED_TARGET_LINK_EVIDENCE = "RELATED_PACK_MODIFICATION_TARGET_LINKS";
    public static final String RELATED_TARGET_LINK_SEPARATOR = " :: ";

    private PackModificationCorrelation() {
    }

    /**
     * Returns an unmodifiable list: null or empty input gives an empty list, and if no
     * modification produced a usable key the input comes back as an unmodifiable copy with nothing
     * changed.
     */
    public static List<Diagnostic> apply(List<Diagnostic> diagnostics) {
        if (diagnostics == null || diagnostics.isEmpty()) return List.of();

        Map<String, List<Diagnostic>> modificationsByTarget = new LinkedHashMap<>();
        Set<String> modificationIds = new LinkedHashSet<>();
        for (Diagnostic diagnostic : diagnostics) {
            // A modification with several keys is added to several buckets, so it can match one
            // target through more than one key.
            if (!"pack_modification".equals(diagnostic.category())) continue;
            modificationIds.add(diagnostic.id());
            for (String target : modificationCorrelationTargets(diagnostic)) {
                if (target == null || target.isBlank()) continue;
                modificationsByTarget.computeIfAbsent(target, ignored -> new ArrayList<>()).add(diagnostic);
            }
        }
        if (modificationsByTarget.isEmpty()) return List.copyOf(diagnostics);

        Set<String> linkedModificationIds = new LinkedHashSet<>();
        List<Diagnostic> enriched = new ArrayList<>();
        for (Diagnostic diagnostic : diagnostics) {
            // Matching is by id, so modifications, and any diagnostic sharing an id with one, pass
            // through untouched, as do INFO or priority-less diagnostics.
            if (modificationIds.contains(diagnostic.id()) || !isStrongerTarget(diagnostic)) {
                enriched.add(diagnostic);
                continue;
            }

            Set<String> correlationKeys = diagnosticCorrelationTargets(diagnostic);
            if (correlationKeys.isEmpty()) {
                enriched.add(diagnostic);
                continue;
            }

            // Keyed by the modification diagnostic itself, so this relies on Diagnostic equality;
            // each value collects which of this target's keys that modification matched, in key
            // order.
            Map<Diagnostic, LinkedHashSet<String>> relatedTargets = new LinkedHashMap<>();
            for (String target : correlationKeys) {
                for (Diagnostic modification : modificationsByTarget.getOrDefault(target, List.of())) {
                    // Explicit evidence keys can take any form, so a shared key is not enough: the
                    // modification's operation must also fit the target's domain.
                    if (!compatibleDomains(modification, diagnostic)) continue;
                    relatedTargets.computeIfAbsent(modification, ignored -> new LinkedHashSet<>()).add(target);
                }
            }
            if (relatedTargets.isEmpty()) {
                enriched.add(diagnostic);
                continue;
            }

            // Working copies, so the source diagnostic's lists stay untouched and the changed
            // lists go into a new Diagnostic via copy.
            List<Evidence> evidence = new ArrayList<>(diagnostic.evidence());
            List<DiagnosticActor> actors = new ArrayList<>(diagnostic.actors());
            List<String> mods = new ArrayList<>(DiagnosticCompatibility.legacyMods(diagnostic));
            List<String> suggestions = new ArrayList<>(diagnostic.suggestions());
            LinkedHashSet<String> relatedIds = new LinkedHashSet<>();
            LinkedHashSet<String> relatedOperations = new LinkedHashSet<>();
            LinkedHashSet<String> relatedTargetLinks = new LinkedHashSet<>();
            for (Map.Entry<Diagnostic, LinkedHashSet<String>> relatedEntry : relatedTargets.entrySet()) {
                Diagnostic modification = relatedEntry.getKey();
                // Collected across all targets so the final filter removes every modification
                // folded into at least one diagnostic.
                linkedModificationIds.add(modification.id());
                relatedIds.add(modification.id());
                if (modification.operationType() != null) relatedOperations.add(modification.operationType());
                for (String matchedTarget : relatedEntry.getValue()) {
                    relatedTargetLinks.add(modification.id() + RELATED_TARGET_LINK_SEPARATOR + matchedTarget);
                }
                for (DiagnosticActor actor : modification.actors()) {
                    // Only source and original-provider actors carry over; an actor is added once
                    // per (modId, role) pair, and its mod id is appended to mods only if non-blank
                    // and not yet present.
                    if (actor.role() == DiagnosticActorRole.MODIFICATION_SOURCE || actor.role() == DiagnosticActorRole.ORIGINAL_PROVIDER) {
                        boolean exists = actors.stream().anyMatch(existing -> existing.modId().equals(actor.modId()) && existing.role() == actor.role());
                        if (!exists) actors.add(actor);
                        if (!actor.modId().isBlank() && !mods.contains(actor.modId())) mods.add(actor.modId());
                    }
                }
            }

            evidence.add(new Evidence(
                    "RELATED_PACK_MODIFICATION",
                    "This stronger diagnostic targets an object that MelvaVo also observed as intentionally removed, overridden, transformed, or customized by pack-level data.",
                    relatedIds.stream().toList()
            ));
            if (!relatedOperations.isEmpty()) {
                evidence.add(new Evidence(
                        "RELATED_PACK_MODIFICATION_OPERATION",
                        "Pack modification operation(s) correlated with this diagnostic.",
                        relatedOperations.stream().toList()
                ));
            }
            if (!relatedTargetLinks.isEmpty()) {
                evidence.add(new Evidence(
                        RELATED_TARGET_LINK_EVIDENCE,
                        "Exact pack-modification to canonical-target pairs used for correlation. These pairs let later causal reporting preserve which modification matched which object.",
                        relatedTargetLinks.stream().toList()
                ));
            }
            // Added once per enriched diagnostic, however many modifications matched.
            suggestions.add("Review the correlated pack customization before restoring the missing object; the object may have been intentionally changed while another guide/datapack still references it.");
            enriched.add(copy(diagnostic, mods, actors, evidence, suggestions));
        }
        // Nothing was linked, so no filtering is needed.
        if (linkedModificationIds.isEmpty()) return List.copyOf(enriched);

        // Modifications folded into a stronger diagnostic are not reported on their own.
        return enriched.stream()
                .filter(candidate -> !linkedModificationIds.contains(candidate.id()))
                .toList();
    }

    /**
     * Only diagnostics with a non-null priority other than INFO receive modification context.
     */
    private static boolean isStrongerTarget(Diagnostic diagnostic) {
        if (diagnostic == null) return false;
        return diagnostic.priority() != null && diagnostic.priority() != DiagnosticPriority.INFO;
    }

    /**
     * Explicit evidence keys win; the legacy path runs only when none were found, e.g. operation
     * "PACK_RECIPE_REMOVE" with target " Mod:Foo " gives "recipe|mod:foo".
     */
    private static Set<String> modificationCorrelationTargets(Diagnostic diagnostic) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (Evidence evidence : diagnostic.evidence()) {
            if (!CORRELATION_EVIDENCE.equals(evidence.code())) continue;
            evidence.objects().stream()
                    .filter(value -> value != null && !value.isBlank())
                    .map(PackModificationCorrelation::normalize)
                    .forEach(result::add);
        }
        if (result.isEmpty() && diagnostic.occurrence() != null) {
            for (String target : diagnostic.occurrence().affectedTargets()) {
                String key = legacyPackTarget(diagnostic.operationType(), target);
                if (!key.isBlank()) result.add(key);
            }
        }
        return result;
    }

    /**
     * The domain comes from the first check that hits, in the order recipe, loot, data_map,
     * worldgen, so a category containing both "recipe" and "loot" yields only a recipe key;
     * worldgen targets whose type cannot be resolved are dropped.
     */
    private static Set<String> diagnosticCorrelationTargets(Diagnostic diagnostic) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (diagnostic == null || diagnostic.occurrence() == null) return result;
        String category = normalize(diagnostic.category());
        String operation = normalize(diagnostic.operationType());
        for (String raw : diagnostic.occurrence().affectedTargets()) {
            String target = normalize(raw);
            if (target.isBlank()) continue;
            if (category.contains("recipe") || operation.contains("recipe")) {
                result.add("recipe|" + target);
            } else if (category.contains("loot") || operation.contains("loot")) {
                result.add("loot|" + target);
            } else if (category.contains("data_map") || operation.contains("data_map")) {
                result.add("data_map|" + target);
            } else if (category.contains("worldgen") || operation.contains("worldgen") || operation.contains("structure_set")) {
                String type = worldgenType(operation, diagnostic);
                if (!type.isBlank()) result.add("worldgen|" + type + "|" + target);
            }
        }
        // Tag keys come from the diagnostic's objects and are added whatever its domain:
        // "tag:minecraft:item:c:ingots" becomes remainder "item:c:ingots", registry "item" and id
        // "c:ingots", giving "tag|item|c:ingots", while "tag:item:ingots" leaves an id without a
        // colon and is skipped.
        for (String object : diagnostic.objects()) {
            String normalized = normalize(object);
            if (!normalized.startsWith("tag:")) continue;
            String remainder = normalized.substring("tag:".length());
            if (remainder.startsWith("minecraft:")) remainder = remainder.substring("minecraft:".length());
            int split = remainder.indexOf(':');
            if (split > 0 && split < remainder.length() - 1) {
                String registry = remainder.substring(0, split);
                String id = remainder.substring(split + 1);
                if (id.contains(":")) result.add("tag|" + registry + "|" + id);
            }
        }
        return result;
    }

    /**
     * Only recipe, loot and data_map operations have a fallback key, so worldgen and tag
     * modifications need explicit evidence to correlate at all.
     */
    private static String legacyPackTarget(String operation, String target) {
        String op = normalize(operation);
        String value = normalize(target);
        if (value.isBlank()) return "";
        if (op.startsWith("pack_recipe_")) return "recipe|" + value;
        if (op.startsWith("pack_loot_")) return "loot|" + value;
        if (op.startsWith("pack_data_map_")) return "data_map|" + value;
        return "";
    }

    /**
     * These are substring checks, so order matters: "structure_set" is tested before "structure"
     * so it is not read as a plain structure; the subject type is consulted only when the
     * operation names no type.
     */
    private static String worldgenType(String operation, Diagnostic diagnostic) {
        if (operation.contains("structure_set")) return "structure_set";
        if (operation.contains("configured_feature")) return "configured_feature";
        if (operation.contains("placed_feature")) return "placed_feature";
        if (operation.contains("biome")) return "biome";
        if (operation.contains("structure")) return "structure";
        if (operation.contains("template_pool")) return "template_pool";
        if (diagnostic.subject() != null) {
            String type = normalize(diagnostic.subject().type());
            if (type.contains("structure_set")) return "structure_set";
            if (type.contains("configured_feature")) return "configured_feature";
            if (type.contains("placed_feature")) return "placed_feature";
            if (type.contains("biome")) return "biome";
            if (type.contains("structure")) return "structure";
        }
        return "";
    }

    /**
     * Unlike key building, the modification's operation is not normalized here, so the prefix test
     * is case-sensitive; tag targets need a category of exactly "tag", and any other prefix never
     * matches.
     */
    private static boolean compatibleDomains(Diagnostic modification, Diagnostic target) {
        String operation = modification.operationType() == null ? "" : modification.operationType();
        String category = target.category() == null ? "" : target.category();
        String targetOperation = target.operationType() == null ? "" : target.operationType();
        if (operation.startsWith("pack_recipe_")) return category.contains("recipe") || targetOperation.contains("recipe");
        if (operation.startsWith("pack_loot_")) return category.contains("loot") || targetOperation.contains("loot");
        if (operation.startsWith("pack_worldgen_")) return category.contains("worldgen") || targetOperation.contains("worldgen") || targetOperation.contains("structure_set");
        if (operation.startsWith("pack_tag_")) return category.equals("tag") || targetOperation.contains("tag");
        if (operation.startsWith("pack_data_map_")) return category.contains("data_map") || targetOperation.contains("data_map");
        return false;
    }

    /**
     * Null becomes "", so callers can use isBlank, contains and startsWith without null checks.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static Diagnostic copy(
            Diagnostic source,
            List<String> mods,
            List<DiagnosticActor> actors,
            List<Evidence> evidence,
            List<String> suggestions
    ) {
        // Every field except mods, actors, evidence and suggestions is taken from the source;
        // confidence passes through DiagnosticCompatibility.legacyConfidence.
        return new Diagnostic(
                source.id(),
                source.title(),
                source.description(),
                source.severity(),
                source.objects(),
                mods,
                actors,
                source.impact(),
                evidence,
                DiagnosticCompatibility.legacyConfidence(source),
                source.issueConfidence(),
                source.attributionConfidence(),
                source.attributionStatus(),
                source.outcome(),
                source.category(),
                source.sourceSeverity(),
                source.priority(),
                source.impactScope(),
                source.operationType(),
                source.subject(),
                source.occurrence(),
                suggestions
        );
    }
}
