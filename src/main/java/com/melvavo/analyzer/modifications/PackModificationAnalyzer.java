/*
 * Compares each server-data resource's copy from its mod container with the active and effective
 * copies in a modpack snapshot, and scans pack script folders, then reports removals, overrides,
 * customizations, script transforms and script-added recipes as informational diagnostics. analyze
 * groups the relevant data resources by logical key, classifies each group with ResourceKind, and
 * feeds Finding objects into a map keyed by FindingKey, so findings that share a change, kind,
 * original provider and source merge into one diagnostic. ScriptIndex.scan runs once per analyze
 * call and supplies per-recipe ScriptEvidence, recipe filter rules and item-visibility rules, all
 * bounded by shared file, byte and entry caps. Filter rules and viewer-visibility rules become
 * separate diagnostics, which are appended after the resource findings.
 */
package com.melvavo.analyzer.modifications;

import com.melvavo.analyzer.Analyzer;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.AttributionStatus;
import com.melvavo.diagnostics.Confidence;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticActor;
import com.melvavo.diagnostics.DiagnosticActorRole;
import com.melvavo.diagnostics.DiagnosticOccurrence;
import com.melvavo.diagnostics.DiagnosticOutcome;
import com.melvavo.diagnostics.DiagnosticPriority;
import com.melvavo.diagnostics.DiagnosticSeverity;
import com.melvavo.diagnostics.DiagnosticSubject;
import com.melvavo.diagnostics.Evidence;
import com.melvavo.diagnostics.ImpactScope;
import com.melvavo.graph.Graph;
import com.melvavo.model.recipe.RecipeInfo;
import com.melvavo.model.resource.ResourceInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Analyzer that needs only an optional game directory; when that directory is null or missing,
 * script scanning yields nothing and only differences in the resource stack are reported.
 */
public final class PackModificationAnalyzer implements Analyzer {

    /**
     * Script scanning caps, shared by every script root in one scan. Once the file count, total
     * bytes or visited entries reach a cap, traversal stops everywhere. A single file over the
     * per-file cap is skipped whole rather than read in part.
     */
    private static final int MAX_SCRIPT_FILES = 512;
    private static final int MAX_SCRIPT_TRAVERSAL_ENTRIES = 8_192;
    private static final long MAX_SCRIPT_FILE_BYTES = 2L * 1024L * 1024L;
    private static final long MAX_SCRIPT_TOTAL_BYTES = 16L * 1024L * 1024L;

    /**
     * Matches remove({ ... id: 'ns:path' ... }) and captures the namespaced id. Up to 500
     * non-brace characters may sit on either side, so other fields beside id still match, but a
     * nested brace ends the object early. With CASE_INSENSITIVE the lowercase classes also accept
     * uppercase; for example event.remove({id: 'minecraft:stick'}) captures minecraft:stick.
     */
    private static final Pattern KUBEJS_REMOVE_ID = Pattern.compile(
            "\\bremove\\s*\\(\\s*\\{[^}]{0,500}?\\bid\\s*:\\s*['\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\"][^}]{0,500}?}\\s*\\)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );
    /**
     * Same object shape as the remove pattern, but for replaceInput or replaceOutput calls, and no
     * closing parenthesis is required after the object. Its matches mark a recipe as transformed
     * rather than removed.
     */
    private static final Pattern KUBEJS_REPLACE_ID = Pattern.compile(
            "\\breplace(?:Input|Output)\\s*\\(\\s*\\{[^}]{0,500}?\\bid\\s*:\\s*['\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\"][^}]{0,500}?}",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );
    /**
     * Captures ids set by a chained .id('ns:path') call. These mark a recipe as declared by a
     * script, which the dynamic-recipe check uses to explain runtime recipes that have no
     * container JSON.
     */
    private static final Pattern KUBEJS_DECLARED_RECIPE_ID = Pattern.compile(
            "\\.id\\s*\\(\\s*['\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\"]\\s*\\)",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Captures only the first quoted namespaced argument of removeByName or removeRecipe. It is
     * applied only to files under the scripts root.
     */
    private static final Pattern CRAFTTWEAKER_REMOVE_BY_NAME = Pattern.compile(
            "\\b(?:removeByName|removeRecipe)\\s*\\(\\s*['\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\"]",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Captures the whole body of remove({...}), up to 1200 non-brace characters, so that filter
     * fields can be pulled out of it. Id-based removes also match here, but their id field yields
     * no filter rule.
     */
    private static final Pattern KUBEJS_REMOVE_FILTER = Pattern.compile(
            "\\bremove\\s*\\(\\s*\\{([^}]{0,1200})}\\s*\\)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );
    /**
     * Pulls output, input, mod or type fields with a quoted string value out of a remove body; for
     * example {output: 'minecraft:stone', mod: 'examplemod'} yields two fields. Values given as
     * arrays, regexes or variables are not captured.
     */
    private static final Pattern KUBEJS_FILTER_FIELD = Pattern.compile(
            "\\b(output|input|mod|type)\\s*:\\s*['\"]([^'\"]+)['\"]",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Matches removeEntries or removeEntriesCompletely for the 'item' viewer type with an arrow
     * callback. Group 1 is non-empty only for the Completely form, group 2 is the callback
     * parameter name, and group 3 is the body, matched lazily up to 20000 characters, so it ends
     * at the first closing brace that is followed by a parenthesis.
     */
    private static final Pattern RECIPE_VIEWER_ITEM_BLOCK = Pattern.compile(
            "RecipeViewerEvents\\.removeEntries(Completely)?\\s*\\(\\s*['\"]item['\"]\\s*,\\s*([A-Za-z_$][A-Za-z0-9_$]*)\\s*=>\\s*\\{(.{0,20000}?)\\}\\s*\\)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );

    /**
     * Stored absolute and normalized, or null when none was given; ScriptIndex.scan treats null as
     * "no scripts".
     */
    private final Path gameDirectory;

    public PackModificationAnalyzer(Path gameDirectory) {
        this.gameDirectory = gameDirectory == null ? null : gameDirectory.toAbsolutePath().normalize();
    }

    @Override
    public List<Diagnostic> analyze(ModpackSnapshot snapshot, Graph graph) {
        // An empty resource list returns early, before any script is scanned, so script-only rules
        // are not reported for such a snapshot either.
        if (snapshot == null || snapshot.resources().isEmpty()) {
            return List.of();
        }
        // Lowercased, trimmed mod ids. They gate the CraftTweaker script root and decide whether
        // dynamic recipes are attributed to kubejs.
        Set<String> loadedMods = snapshot.mods().stream()
                .map(mod -> safeLower(mod.modId()))
                .filter(value -> !value.isBlank())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        ScriptIndex scripts = ScriptIndex.scan(gameDirectory, loadedMods);
        // Runtime recipe ids, lowercased and trimmed, so a removal found by a script or by the
        // resource stack can be checked against what the recipe manager really holds.
        Set<String> runtimeRecipes = snapshot.recipes().stream()
                .map(RecipeInfo::recipeId)
                .filter(id -> id != null && !id.isBlank())
                .map(PackModificationAnalyzer::safeLower)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // Insertion-ordered grouping by logical key, so findings, and the diagnostics built from
        // them, follow the order in which each key first appears in the snapshot.
        Map<String, List<ResourceInfo>> byLogicalKey = new LinkedHashMap<>();
        for (ResourceInfo resource : snapshot.resources()) {
            if (!relevantDataResource(resource)) {
                continue;
            }
            byLogicalKey.computeIfAbsent(resource.logicalKey(), ignored -> new ArrayList<>()).add(resource);
        }

        // FindingKey groups findings; add() merges a new finding into an existing one that has the
        // same key instead of replacing it.
        Map<FindingKey, Finding> findings = new LinkedHashMap<>();
        for (List<ResourceInfo> group : byLogicalKey.values()) {
            if (group.isEmpty()) {
                continue;
            }
            // The group's kind is taken from its first member, and groups of an unrecognised kind
            // are skipped.
            ResourceKind kind = ResourceKind.of(group.get(0).path());
            if (kind == ResourceKind.OTHER) {
                continue;
            }
            // One pass splits the group. Originals are container copies (source not starting with
            // "pack:") not provided by melvavo itself; effective is the last member flagged
            // effective; active contributions are all active members; external pack contributions
            // are active ones from non-mod packs.
            List<ResourceInfo> originals = new ArrayList<>();
            ResourceInfo effective = null;
            List<ResourceInfo> activeContributions = new ArrayList<>();
            List<ResourceInfo> externalPackContributions = new ArrayList<>();
            for (ResourceInfo resource : group) {
                if (containerOriginal(resource) && !"melvavo".equals(resource.providerModId())) {
                    originals.add(resource);
                }
                if (Boolean.TRUE.equals(resource.effective())) {
                    effective = resource;
                }
                if (Boolean.TRUE.equals(resource.active())) {
                    activeContributions.add(resource);
                    if (runtimePackContribution(resource)) {
                        externalPackContributions.add(resource);
                    }
                }
            }
            // A group with no container original is not compared here. A recipe of this kind can
            // still appear later in the dynamic-recipe list.
            if (originals.isEmpty()) {
                continue;
            }
            // The provider whose id matches the resource namespace is preferred, then ties are
            // broken by provider and file name, so the choice is deterministic.
            ResourceInfo original = chooseOriginal(originals, group.get(0).namespace());
            String objectId = kind.objectId(group.get(0));
            // Script evidence is looked up only for recipes; every other kind is compared with
            // empty evidence.
            ScriptEvidence script = kind == ResourceKind.RECIPE
                    ? scripts.forRecipe(objectId)
                    : ScriptEvidence.none();

            if (kind == ResourceKind.RECIPE) {
                // A recipe counts as removed only when it is absent at runtime and either its
                // original is inactive with nothing effective, or a script removes it. If a script
                // removes minecraft:stick but the recipe manager still holds it, no removal is
                // reported, though an override may still be. The detail text names the resource
                // stack when both causes hold.
                boolean runtimePresent = runtimeRecipes.contains(objectId);
                boolean resourceFiltered = Boolean.FALSE.equals(original.active()) && effective == null;
                if (!runtimePresent && (resourceFiltered || script.removed())) {
                    add(findings, Finding.removed(kind, original, objectId, script,
                            resourceFiltered
                                    ? "The original recipe resource is absent from the active server-data stack."
                                    : "An exact pack script removes this recipe from the effective RecipeManager."));
                } else if (isOverride(original, effective)) {
                    add(findings, Finding.overridden(kind, original, effective, objectId, script));
                }
                // A transform is reported independently of removal or override, and only while the
                // recipe is still present at runtime, so a recipe can yield both an override
                // finding and a transform finding.
                if (runtimePresent && script.transformed()) {
                    add(findings, Finding.transformedRecipe(original, objectId, script));
                }
                continue;
            }

            // Tags merge instead of being replaced. Only active contributions from external,
            // non-mod packs count as customization, while other mods adding to the same tag path
            // are not reported. Each differing contribution gives a CUSTOMIZED finding, and those
            // that share a source merge.
            if (kind == ResourceKind.TAG) {
                if (Boolean.FALSE.equals(original.active()) && effective == null) {
                    add(findings, Finding.removed(kind, original, objectId, ScriptEvidence.none(),
                            "The original tag resource is absent from the active server-data stack."));
                    continue;
                }
                for (ResourceInfo contribution : externalPackContributions) {
                    if (!samePhysicalResource(contribution, original)) {
                        add(findings, Finding.customized(kind, original, contribution, objectId,
                                "An additional active tag resource contributes to the same logical tag path; "
                                        + "tag resources are merge-aware, so this is customization rather than a simple last-provider-wins replacement."));
                    }
                }
                continue;
            }

            // Data maps are also merge-aware, but unlike tags every active contribution that
            // differs from the original counts, including those from other mods and mod pack
            // roots.
            if (kind == ResourceKind.DATA_MAP) {
                if (Boolean.FALSE.equals(original.active()) && effective == null) {
                    add(findings, Finding.removed(kind, original, objectId, ScriptEvidence.none(),
                            "The original data-map resource is absent from the active server-data stack."));
                    continue;
                }
                for (ResourceInfo contribution : activeContributions) {
                    if (!samePhysicalResource(contribution, original)) {
                        add(findings, Finding.customized(kind, original, contribution, objectId,
                                "An additional active data-map resource contributes to the same logical map. "
                                        + "Data maps are merge-aware, so this is customization unless explicit replacement semantics are proven."));
                    }
                }
                continue;
            }

            // Loot and worldgen resources use the recipe rules for removal and override without
            // script evidence: removed when the original is inactive and nothing is effective,
            // otherwise overridden when a different effective resource was selected.
            if (Boolean.FALSE.equals(original.active()) && effective == null) {
                add(findings, Finding.removed(kind, original, objectId, ScriptEvidence.none(),
                        "The original resource is absent from the active server-data stack."));
            } else if (isOverride(original, effective)) {
                add(findings, Finding.overridden(kind, original, effective, objectId, ScriptEvidence.none()));
            }
        }

        // Runtime recipes with no container JSON under recipe/ or recipes/ that a script declares
        // via .id() or that sit in the kubejs namespace. For example, kubejs:custom_plate with no
        // data/kubejs/recipe/custom_plate.json is listed. Null ids drop out because they have no
        // container recipe, no script evidence and no kubejs prefix.
        List<String> dynamicKubeRecipes = snapshot.recipes().stream()
                .map(RecipeInfo::recipeId)
                .filter(id -> !hasContainerRecipe(byLogicalKey, id))
                .filter(id -> scripts.forRecipe(id).declared() || safeLower(id).startsWith("kubejs:"))
                .distinct()
                .sorted()
                .toList();
        if (!dynamicKubeRecipes.isEmpty()) {
            // Only one ADDED finding is built, so it is stored directly; its source is kubejs only
            // when that mod is loaded, otherwise blank.
            Finding dynamic = Finding.dynamicRecipes(dynamicKubeRecipes, loadedMods.contains("kubejs") ? "kubejs" : "");
            findings.put(dynamic.key(), dynamic);
        }

        // Output order is resource findings first, in insertion order, then recipe filter rules,
        // then item-visibility rules.
        List<Diagnostic> diagnostics = new ArrayList<>(findings.values().stream()
                .map(Finding::toDiagnostic)
                .toList());
        diagnostics.addAll(scriptRuleDiagnostics(scripts.recipeRules()));
        diagnostics.addAll(itemVisibilityDiagnostics(scripts.itemVisibilityRules(), snapshot));
        return List.copyOf(diagnostics);
    }

    /**
     * One diagnostic is built per source mod and filter kind; for example, every output filter
     * from kubejs scripts becomes pack_modification:pack_recipe_filter_rule:kubejs_output. The
     * filters are not resolved into recipe ids, so the count is the number of distinct filter
     * strings.
     */
    private static List<Diagnostic> scriptRuleDiagnostics(List<ScriptRule> rules) {
        if (rules == null || rules.isEmpty()) {
            return List.of();
        }
        Map<String, List<ScriptRule>> grouped = rules.stream()
                .collect(Collectors.groupingBy(
                        rule -> rule.sourceModId() + "|" + rule.kind(),
                        LinkedHashMap::new,
                        Collectors.toList()));
        List<Diagnostic> diagnostics = new ArrayList<>();
        for (Map.Entry<String, List<ScriptRule>> entry : grouped.entrySet()) {
            List<ScriptRule> group = entry.getValue();
            ScriptRule first = group.get(0);
            // Targets take the form filter:kind:value, for example filter:output:minecraft:stone.
            // They are deduplicated and sorted, so the diagnostic is the same whichever file order
            // the scan used.
            List<String> targets = group.stream()
                    .map(rule -> "filter:" + rule.kind() + ":" + rule.value())
                    .distinct()
                    .sorted()
                    .toList();
            List<String> files = group.stream().map(ScriptRule::file).distinct().sorted().toList();
            List<DiagnosticActor> actors = first.sourceModId().isBlank()
                    ? List.of()
                    : List.of(DiagnosticActor.of(first.sourceModId(), DiagnosticActorRole.MODIFICATION_SOURCE));
            List<String> mods = first.sourceModId().isBlank() ? List.of() : List.of(first.sourceModId());
            diagnostics.add(new Diagnostic(
                    "pack_modification:pack_recipe_filter_rule:" + Finding.stableToken(first.sourceModId() + "_" + first.kind()),
                    "Recipe removal filter declared by pack scripts",
                    targets.size()
                            + " pack recipe-removal filter rule(s) were detected. These rules can remove "
                            + "multiple recipes dynamically, so MelvaVo records the filter without "
                            + "guessing exact recipe IDs that cannot be proven from the snapshot.",
                    DiagnosticSeverity.INFO,
                    files,
                    mods,
                    actors,
                    "This is intentional pack customization context, not a compatibility failure by itself.",
                    List.of(
                            new Evidence("PACK_RECIPE_FILTER_RULE", "KubeJS recipe-removal filter(s) declared by the pack.", targets.stream().limit(64).toList()),
                            new Evidence("PACK_SCRIPT_SOURCE", "Script file(s) containing these removal filters.", files.stream().limit(32).toList())
                    ),
                    Confidence.of(0.95),
                    Confidence.of(0.97),
                    null,
                    AttributionStatus.NOT_APPLICABLE,
                    DiagnosticOutcome.OBSERVATION,
                    "pack_modification",
                    null,
                    DiagnosticPriority.INFO,
                    ImpactScope.FEATURE,
                    "pack_recipe_filter_rule",
                    new DiagnosticSubject("pack_recipe_filter", first.kind()),
                    new DiagnosticOccurrence(Math.max(1, targets.size()), "", "", "", targets.size(), targets.stream().limit(64).toList()),
                    List.of("Review this pack recipe filter before restoring recipes that intentionally match it.")
            ));
        }
        return diagnostics;
    }

    /**
     * One diagnostic is built per source mod that lists the items hidden from recipe viewers. It
     * is cross-checked against the runtime item registry so that hidden items are not mistaken for
     * removed ones.
     */
    private static List<Diagnostic> itemVisibilityDiagnostics(List<ItemVisibilityRule> rules, ModpackSnapshot snapshot) {
        if (rules == null || rules.isEmpty()) {
            return List.of();
        }
        // Ids from the minecraft:item registry, lowercased to match the lowercased item ids taken
        // from scripts.
        Set<String> registeredItems = snapshot.registryEntries().stream()
                .filter(entry -> "minecraft:item".equals(entry.registryId()))
                .map(entry -> safeLower(entry.objectId()))
                .filter(value -> !value.isBlank())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        Map<String, List<ItemVisibilityRule>> grouped = rules.stream()
                .collect(Collectors.groupingBy(ItemVisibilityRule::sourceModId, LinkedHashMap::new, Collectors.toList()));
        List<Diagnostic> diagnostics = new ArrayList<>();
        for (Map.Entry<String, List<ItemVisibilityRule>> entry : grouped.entrySet()) {
            List<ItemVisibilityRule> group = entry.getValue();
            List<String> targets = group.stream().map(ItemVisibilityRule::itemId).distinct().sorted().toList();
            List<String> files = group.stream().map(ItemVisibilityRule::file).distinct().sorted().toList();
            List<String> stillRegistered = targets.stream().filter(registeredItems::contains).toList();
            String source = entry.getKey();
            List<Evidence> evidence = new ArrayList<>();
            evidence.add(new Evidence("PACK_ITEM_VIEWER_VISIBILITY",
                    "Pack scripts hide these item entries from supported recipe viewers (JEI/REI/EMI). "
                            + "This does not unregister the item from Minecraft.",
                    targets.stream().limit(64).toList()));
            evidence.add(new Evidence("PACK_SCRIPT_SOURCE",
                    "Script file(s) containing the recipe-viewer visibility rule.",
                    files.stream().limit(32).toList()));
            // Evidence that a hidden item is still registered is added only when at least one
            // target appears in the item registry; hidden ids absent from the registry are left
            // out of it.
            if (!stillRegistered.isEmpty()) {
                evidence.add(new Evidence("REGISTRY_OBJECT_STILL_PRESENT",
                        "These hidden viewer entries are still present in the runtime item registry; they are hidden, not removed from the game registry.",
                        stillRegistered.stream().limit(64).toList()));
            }
            // A single removeEntriesCompletely rule in the group adds this marker; the rule is
            // still counted as viewer visibility.
            if (group.stream().anyMatch(ItemVisibilityRule::complete)) {
                evidence.add(new Evidence("RECIPE_VIEWER_REMOVE_COMPLETELY",
                        "At least one rule uses removeEntriesCompletely; this is still recipe-viewer visibility, not registry unregistration.",
                        List.of()));
            }
            List<DiagnosticActor> actors = source.isBlank()
                    ? List.of()
                    : List.of(DiagnosticActor.of(source, DiagnosticActorRole.MODIFICATION_SOURCE));
            // The summary switches between singular and plural: 1 target gives "1 item entry is
            // hidden", 3 give "3 item entries are hidden".
            diagnostics.add(new Diagnostic(
                    "pack_modification:pack_item_viewer_hidden:" + Finding.stableToken(source),
                    "Items hidden from recipe viewers by pack scripts",
                    targets.size() + " item entr" + (targets.size() == 1 ? "y is" : "ies are")
                            + " hidden from recipe viewers by pack customization.",
                    DiagnosticSeverity.INFO,
                    files,
                    source.isBlank() ? List.of() : List.of(source),
                    actors,
                    "Viewer visibility changes can make an item look removed to players while the registry object still exists.",
                    evidence,
                    Confidence.of(0.95),
                    Confidence.of(0.98),
                    null,
                    AttributionStatus.NOT_APPLICABLE,
                    DiagnosticOutcome.OBSERVATION,
                    "pack_modification",
                    null,
                    DiagnosticPriority.INFO,
                    ImpactScope.FEATURE,
                    "pack_item_viewer_hidden",
                    new DiagnosticSubject("pack_item_visibility", source.isBlank() ? "recipe_viewer" : source),
                    new DiagnosticOccurrence(Math.max(1, targets.size()), "", "", "", targets.size(), targets.stream().limit(64).toList()),
                    List.of("Do not treat these items as unregistered unless a separate registry/missing-reference diagnostic proves that the item ID is actually absent.")
            ));
        }
        return diagnostics;
    }

    /**
     * Builds the logical keys that a container recipe file would have, for example kubejs:foo/bar
     * becomes data:kubejs:recipe/foo/bar.json and data:kubejs:recipes/foo/bar.json. It is true
     * only when one of them holds a container original. Ids with no colon, a leading colon or a
     * trailing colon give false.
     */
    private static boolean hasContainerRecipe(Map<String, List<ResourceInfo>> byLogicalKey, String recipeId) {
        int colon = recipeId == null ? -1 : recipeId.indexOf(':');
        if (colon <= 0 || colon >= recipeId.length() - 1) {
            return false;
        }
        String prefix = "data:" + recipeId.substring(0, colon) + ":";
        String relative = recipeId.substring(colon + 1) + ".json";
        for (String root : List.of("recipe/", "recipes/")) {
            List<ResourceInfo> group = byLogicalKey.get(prefix + root + relative);
            if (group != null && group.stream().anyMatch(PackModificationAnalyzer::containerOriginal)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only JSON resources of the data pack type whose path maps to a known ResourceKind;
     * null resources are dropped.
     */
    private static boolean relevantDataResource(ResourceInfo resource) {
        return resource != null
                && "data".equals(resource.packType())
                && resource.json()
                && ResourceKind.of(resource.path()) != ResourceKind.OTHER;
    }

    /**
     * Any source that does not start with "pack:" counts as a mod-container original, including a
     * null source, which is treated as empty.
     */
    private static boolean containerOriginal(ResourceInfo resource) {
        String source = resource.sourceFileName() == null ? "" : resource.sourceFileName();
        return !source.startsWith("pack:");
    }

    /**
     * false sorts before true, so originals whose provider matches the namespace come first, then
     * provider id, then source file name. For namespace examplemod with originals from othermod
     * and examplemod, the examplemod copy is chosen. orElseThrow cannot fire because the caller
     * has already checked that the list is not empty.
     */
    private static ResourceInfo chooseOriginal(List<ResourceInfo> originals, String namespace) {
        return originals.stream()
                .sorted(Comparator
                        .comparing((ResourceInfo resource) -> !safeLower(namespace).equals(safeLower(resource.providerModId())))
                        .thenComparing(ResourceInfo::providerModId)
                        .thenComparing(ResourceInfo::sourceFileName))
                .findFirst()
                .orElseThrow();
    }

    /**
     * An override needs an effective resource that is a different physical copy from the original,
     * is both active and effective, and differs in hash, provider or source file.
     */
    private static boolean isOverride(ResourceInfo original, ResourceInfo effective) {
        if (original == null || effective == null) {
            return false;
        }
        if (samePhysicalResource(original, effective)) {
            return false;
        }
        if (!Boolean.TRUE.equals(effective.active()) || !Boolean.TRUE.equals(effective.effective())) {
            return false;
        }
        return !original.sha256().equals(effective.sha256())
                || !original.providerModId().equals(effective.providerModId())
                || !original.sourceFileName().equals(effective.sourceFileName());
    }

    /**
     * Two entries are the same physical resource when logical key, content hash, provider and
     * source file name all match.
     */
    private static boolean samePhysicalResource(ResourceInfo left, ResourceInfo right) {
        if (left == null || right == null) {
            return false;
        }
        return left.logicalKey().equals(right.logicalKey())
                && left.sha256().equals(right.sha256())
                && left.providerModId().equals(right.providerModId())
                && left.sourceFileName().equals(right.sourceFileName());
    }

    /**
     * True only for resources from "pack:" sources; the id is trimmed and lowercased before the
     * mod-root check, so "pack:file/custom.zip" counts and "pack:Mod/examplemod" does not.
     */
    private static boolean runtimePackContribution(ResourceInfo candidate) {
        if (candidate == null || candidate.sourceFileName() == null || !candidate.sourceFileName().startsWith("pack:")) {
            return false;
        }
        String packId = candidate.sourceFileName().substring("pack:".length()).trim().toLowerCase(Locale.ROOT);
        // Mod pack roots (pack:mod/*, pack:mod:*) are not user customizations.
        return !packId.startsWith("mod/") && !packId.startsWith("mod:");
    }

    /**
     * An existing finding with the same key absorbs the new one's sets, so several resources
     * collapse into one diagnostic.
     */
    private static void add(Map<FindingKey, Finding> findings, Finding finding) {
        findings.merge(finding.key(), finding, Finding::merge);
    }

    /**
     * Resource categories, taken from the path inside the data namespace. Only RECIPE and LOOT use
     * root, to strip the singular directory: "recipe/foo.json" skips root.length() + 1 = 7
     * characters, leaving "foo.json".
     */
    private enum ResourceKind {
        RECIPE("recipe"),
        LOOT("loot_table"),
        WORLDGEN("worldgen"),
        TAG("tags"),
        DATA_MAP("data_maps"),
        OTHER("");

        private final String root;

        ResourceKind(String root) {
            this.root = root;
        }

        /**
         * Both the singular and plural directory names are accepted for recipes and loot tables;
         * only paths ending in .json are classified, and all other paths are OTHER.
         */
        static ResourceKind of(String path) {
            if (path == null) {
                return OTHER;
            }
            if ((path.startsWith("recipe/") || path.startsWith("recipes/")) && path.endsWith(".json")) {
                return RECIPE;
            }
            if ((path.startsWith("loot_table/") || path.startsWith("loot_tables/")) && path.endsWith(".json")) {
                return LOOT;
            }
            if ((path.startsWith("worldgen/")
                    || path.startsWith("dimension/")
                    || path.startsWith("dimension_type/")) && path.endsWith(".json")) {
                return WORLDGEN;
            }
            if (path.startsWith("tags/") && path.endsWith(".json")) {
                return TAG;
            }
            if (path.startsWith("data_maps/") && path.endsWith(".json")) {
                return DATA_MAP;
            }
            return OTHER;
        }

        /**
         * Builds a human-readable object id. A recipe at "recipes/tools/axe.json" in namespace
         * examplemod gives examplemod:tools/axe; "worldgen/biome/plains.json" gives
         * worldgen:biome:examplemod:plains; "tags/item/logs.json" gives tag:item:examplemod:logs.
         */
        String objectId(ResourceInfo resource) {
            String path = resource.path();
            if (this == RECIPE) {
                return resource.namespace() + ":" + stripJson(path.substring(path.startsWith("recipes/")
                        ? "recipes/".length()
                        : root.length() + 1));
            }
            if (this == LOOT) {
                return resource.namespace() + ":" + stripJson(path.substring(path.startsWith("loot_tables/")
                        ? "loot_tables/".length()
                        : root.length() + 1));
            }
            if (this == WORLDGEN) {
                if (path.startsWith("worldgen/")) {
                    String rest = path.substring("worldgen/".length());
                    int slash = rest.indexOf('/');
                    if (slash > 0) {
                        String registryType = rest.substring(0, slash);
                        String id = resource.namespace() + ":" + stripJson(rest.substring(slash + 1));
                        return "worldgen:" + registryType + ":" + id;
                    }
                    // A worldgen file directly under worldgen/, with no registry subfolder, falls
                    // back to the raw logical key.
                    return resource.logicalKey();
                }
                if (path.startsWith("dimension_type/")) {
                    return "worldgen:dimension_type:" + resource.namespace() + ":"
                            + stripJson(path.substring("dimension_type/".length()));
                }
                if (path.startsWith("dimension/")) {
                    return "worldgen:dimension:" + resource.namespace() + ":"
                            + stripJson(path.substring("dimension/".length()));
                }
            }
            if (this == TAG) {
                // Keep the namespace in the identity.
                String rest = path.substring("tags/".length());
                int slash = rest.indexOf('/');
                // A tag file with no registry folder, such as "tags/foo.json", gets the registry
                // "unknown".
                String registry = slash >= 0 ? rest.substring(0, slash) : "unknown";
                String id = slash >= 0 ? rest.substring(slash + 1) : rest;
                return "tag:" + registry + ":" + resource.namespace() + ":" + stripJson(id);
            }
            if (this == DATA_MAP) {
                return "data_map:" + resource.namespace() + ":" + stripJson(path.substring("data_maps/".length()));
            }
            return resource.logicalKey();
        }

        /**
         * Builds a lowercased, typed key that keeps kinds and registries apart, for example
         * recipe|examplemod:tools/axe, tag|item|examplemod:logs or
         * worldgen|biome|examplemod:plains. It is rebuilt from the path rather than reused from
         * objectId, so it stays lowercase and uses pipes.
         */
        String correlationTarget(ResourceInfo resource, String objectId) {
            String normalizedId = safeLower(objectId);
            if (this == RECIPE) {
                return "recipe|" + normalizedId;
            }
            if (this == LOOT) {
                return "loot|" + normalizedId;
            }
            // Tag, data-map and worldgen keys depend on the path; with a null resource, the
            // lowercased object id is used instead.
            String path = resource == null ? "" : resource.path();
            String namespace = resource == null ? "" : safeLower(resource.namespace());
            if (this == DATA_MAP) {
                String id = path.startsWith("data_maps/") ? stripJson(path.substring("data_maps/".length())) : normalizedId;
                return "data_map|" + namespace + ":" + safeLower(id);
            }
            if (this == TAG) {
                String rest = path.startsWith("tags/") ? path.substring("tags/".length()) : "";
                int slash = rest.indexOf('/');
                String registry = slash > 0 ? rest.substring(0, slash) : "unknown";
                String id = slash > 0 ? stripJson(rest.substring(slash + 1)) : normalizedId;
                return "tag|" + safeLower(registry) + "|" + namespace + ":" + safeLower(id);
            }
            if (this == WORLDGEN) {
                String type = "unknown";
                String id = normalizedId;
                if (path.startsWith("worldgen/")) {
                    String rest = path.substring("worldgen/".length());
                    int slash = rest.indexOf('/');
                    if (slash > 0) {
                        type = rest.substring(0, slash);
                        id = namespace + ":" + stripJson(rest.substring(slash + 1));
                    }
                } else if (path.startsWith("dimension_type/")) {
                    type = "dimension_type";
                    id = namespace + ":" + stripJson(path.substring("dimension_type/".length()));
                } else if (path.startsWith("dimension/")) {
                    type = "dimension";
                    id = namespace + ":" + stripJson(path.substring("dimension/".length()));
                }
                return "worldgen|" + safeLower(type) + "|" + safeLower(id);
            }
            return "resource|" + normalizedId;
        }

        /**
         * Plural nouns used in the description text, for example "3 loot tables were classified as
         * removed".
         */
        String labelPlural() {
            return switch (this) {
                case RECIPE -> "recipes";
                case LOOT -> "loot tables";
                case WORLDGEN -> "worldgen resources";
                case TAG -> "tags";
                case DATA_MAP -> "data maps";
                case OTHER -> "resources";
            };
        }
    }

    private enum Change { REMOVED, OVERRIDDEN, CUSTOMIZED, TRANSFORMED, ADDED }

    /**
     * Findings merge exactly when these four values match. Two examplemod recipes removed by
     * kubejs scripts become one diagnostic listing both, while a third removed without script
     * evidence, so with a blank source, becomes another.
     */
    private record FindingKey(Change change, ResourceKind kind, String originalProvider, String modificationSource) {}

    /**
     * Mutable accumulator for one FindingKey. The insertion-ordered sets drop duplicate targets,
     * paths and files, and detail stays as set by the first finding of a key, because merging
     * leaves it unchanged.
     */
    private static final class Finding {
        private final FindingKey key;
        private final LinkedHashSet<String> targets = new LinkedHashSet<>();
        private final LinkedHashSet<String> correlationTargets = new LinkedHashSet<>();
        private final LinkedHashSet<String> resourcePaths = new LinkedHashSet<>();
        private final LinkedHashSet<String> scriptFiles = new LinkedHashSet<>();
        private final LinkedHashSet<String> sourcePacks = new LinkedHashSet<>();
        private final String detail;

        private Finding(FindingKey key, String detail) {
            this.key = key;
            this.detail = detail == null ? "" : detail;
        }

        /**
         * The source is the script's source mod, or blank when no script matched. Tags, data maps
         * and other kinds always pass empty evidence, so their removals get the "removed from
         * effective pack data" title.
         */
        static Finding removed(
                ResourceKind kind,
                ResourceInfo original,
                String target,
                ScriptEvidence script,
                String detail
        ) {
            String source = script.sourceModId();
            Finding finding = new Finding(new FindingKey(Change.REMOVED, kind, original.providerModId(), source), detail);
            finding.targets.add(target);
            finding.correlationTargets.add(kind.correlationTarget(original, target));
            finding.resourcePaths.add(original.logicalKey());
            finding.scriptFiles.addAll(script.files());
            return finding;
        }

        /**
         * The source comes from a matching script first, otherwise from the effective resource.
         * Pack ids are recorded without their "pack:" prefix so that they can be listed as
         * evidence.
         */
        static Finding overridden(
                ResourceKind kind,
                ResourceInfo original,
                ResourceInfo effective,
                String target,
                ScriptEvidence script
        ) {
            String source = modificationSource(effective, script);
            Finding finding = new Finding(new FindingKey(Change.OVERRIDDEN, kind, original.providerModId(), source),
                    "A different active resource is selected for the same logical path.");
            finding.targets.add(target);
            finding.correlationTargets.add(kind.correlationTarget(original, target));
            finding.resourcePaths.add(original.logicalKey());
            if (effective != null && effective.sourceFileName() != null && effective.sourceFileName().startsWith("pack:")) {
                finding.sourcePacks.add(effective.sourceFileName().substring("pack:".length()));
            }
            finding.scriptFiles.addAll(script.files());
            return finding;
        }

        /**
         * Data-map contributions can come from mod containers, and then no source pack is
         * recorded; the source falls back to the contribution's provider.
         */
        static Finding customized(
                ResourceKind kind,
                ResourceInfo original,
                ResourceInfo contribution,
                String target,
                String detail
        ) {
            String source = modificationSource(contribution, ScriptEvidence.none());
            Finding finding = new Finding(new FindingKey(Change.CUSTOMIZED, kind, original.providerModId(), source), detail);
            finding.targets.add(target);
            finding.correlationTargets.add(kind.correlationTarget(original, target));
            finding.resourcePaths.add(original.logicalKey());
            if (contribution.sourceFileName() != null && contribution.sourceFileName().startsWith("pack:")) {
                finding.sourcePacks.add(contribution.sourceFileName().substring("pack:".length()));
            }
            return finding;
        }

        static Finding transformedRecipe(
                ResourceInfo original,
                String target,
                ScriptEvidence script
        ) {
            Finding finding = new Finding(
                    new FindingKey(Change.TRANSFORMED, ResourceKind.RECIPE, original.providerModId(), script.sourceModId()),
                    "An exact pack script rule transforms this recipe while it remains present in the effective RecipeManager.");
            finding.targets.add(target);
            finding.correlationTargets.add(ResourceKind.RECIPE.correlationTarget(original, target));
            finding.resourcePaths.add(original.logicalKey());
            finding.scriptFiles.addAll(script.files());
            return finding;
        }

        /**
         * This finding has no original provider and no resource paths, so its diagnostic lists no
         * files; each id also gets a recipe| correlation key.
         */
        static Finding dynamicRecipes(List<String> ids, String sourceModId) {
            Finding finding = new Finding(
                    new FindingKey(Change.ADDED, ResourceKind.RECIPE, "", sourceModId),
                    "These recipes exist in the effective RecipeManager but have no matching recipe JSON in the "
                            + "scanned mod containers, which is consistent with dynamic/script-created pack content.");
            finding.targets.addAll(ids);
            ids.forEach(id -> finding.correlationTargets.add("recipe|" + safeLower(id)));
            return finding;
        }

        FindingKey key() {
            return key;
        }

        /**
         * Mutates and returns this, so the finding already in the map keeps accumulating; the
         * other finding's key and detail are dropped.
         */
        Finding merge(Finding other) {
            targets.addAll(other.targets);
            correlationTargets.addAll(other.correlationTargets);
            resourcePaths.addAll(other.resourcePaths);
            scriptFiles.addAll(other.scriptFiles);
            sourcePacks.addAll(other.sourcePacks);
            return this;
        }

        /**
         * Builds the informational diagnostic. Actors are the original provider and the
         * modification source, unless the source is a raw "pack:" id; such a source still appears
         * in the MODIFICATION_SOURCE evidence. Targets are sorted, and the evidence lists are
         * capped at 64 entries, or 32 for script files.
         */
        Diagnostic toDiagnostic() {
            List<String> affected = targets.stream().sorted().toList();
            List<DiagnosticActor> actors = new ArrayList<>();
            List<String> mods = new ArrayList<>();
            if (!key.originalProvider().isBlank()) {
                actors.add(DiagnosticActor.of(key.originalProvider(), DiagnosticActorRole.ORIGINAL_PROVIDER));
                mods.add(key.originalProvider());
            }
            if (!key.modificationSource().isBlank() && !key.modificationSource().startsWith("pack:")) {
                actors.add(DiagnosticActor.of(key.modificationSource(), DiagnosticActorRole.MODIFICATION_SOURCE));
                if (!mods.contains(key.modificationSource())) {
                    mods.add(key.modificationSource());
                }
            }

            List<Evidence> evidence = new ArrayList<>();
            evidence.add(new Evidence("PACK_MODIFICATION", detail, affected.stream().limit(64).toList()));
            if (!correlationTargets.isEmpty()) {
                evidence.add(new Evidence("PACK_CORRELATION_TARGETS",
                        "Typed internal targets used to correlate this customization without conflating different registries/resource kinds.",
                        correlationTargets.stream().sorted().toList()));
            }
            if (!key.originalProvider().isBlank()) {
                evidence.add(new Evidence("ORIGINAL_PROVIDER", "The original mod-container resource is packaged by " + key.originalProvider() + ".", List.of(key.originalProvider())));
            }
            if (!key.modificationSource().isBlank()) {
                evidence.add(new Evidence("MODIFICATION_SOURCE", "Pack customization source inferred from an exact script match or the selected effective resource provider.", List.of(key.modificationSource())));
            }
            if (!sourcePacks.isEmpty()) {
                evidence.add(new Evidence("MODIFICATION_SOURCE_PACK", "Selected active resource came from external/generated server-data pack(s).", sourcePacks.stream().sorted().toList()));
            }
            if (!scriptFiles.isEmpty()) {
                evidence.add(new Evidence("PACK_SCRIPT_SOURCE", "Exact recipe customization reference found in pack script file(s).", scriptFiles.stream().sorted().limit(32).toList()));
            }
            evidence.add(new Evidence("PACK_MODIFICATION_TARGETS", "Objects affected by this pack-level customization.", affected.stream().limit(64).toList()));
            if (!resourcePaths.isEmpty()) {
                evidence.add(new Evidence("RESOURCE_PATHS", "Original logical server-data resource paths involved in this change.", resourcePaths.stream().sorted().limit(64).toList()));
            }

            String operation = operationType(key.change(), key.kind());
            String title = title(key.change(), key.kind(), !key.modificationSource().isBlank());
            // The subject is provider->source, or just the provider, or the source, or else the
            // kind name. For provider examplemod and source kubejs, stableToken turns
            // examplemod->kubejs into examplemod-_kubejs, because '>' is not an allowed character.
            String subjectId = !key.originalProvider().isBlank()
                    ? key.originalProvider() + (key.modificationSource().isBlank() ? "" : "->" + key.modificationSource())
                    : key.modificationSource().isBlank() ? key.kind().name().toLowerCase(Locale.ROOT) : key.modificationSource();
            String description = description(key.change(), key.kind(), affected.size(), key.modificationSource());
            String impact = "Pack customization is reported separately from compatibility failures. "
                    + "Intentional changes stay informational unless another diagnostic proves that a remaining reference or load path is broken.";
            List<String> suggestions = List.of(
                    "Review the listed pack script/resource-pack source before restoring the original mod data; the change may be intentional.",
                    "If another diagnostic references one of these removed/replaced objects, investigate that linked dangling reference rather than treating the customization itself as an error."
            );
            DiagnosticOccurrence occurrence = new DiagnosticOccurrence(
                    Math.max(1, affected.size()), "", "", "", affected.size(), affected.stream().limit(64).toList());
            return new Diagnostic(
                    "pack_modification:" + operation + ":" + stableToken(subjectId),
                    title,
                    description,
                    DiagnosticSeverity.INFO,
                    resourcePaths.stream().sorted().toList(),
                    mods.stream().sorted().toList(),
                    actors,
                    impact,
                    evidence,
                    Confidence.of(0.95),
                    Confidence.of(issueConfidence()),
                    null,
                    AttributionStatus.NOT_APPLICABLE,
                    DiagnosticOutcome.OBSERVATION,
                    "pack_modification",
                    null,
                    DiagnosticPriority.INFO,
                    key.kind() == ResourceKind.TAG ? ImpactScope.FEATURE : ImpactScope.ENTRY,
                    operation,
                    new DiagnosticSubject(subjectType(key.change(), key.kind()), subjectId),
                    occurrence,
                    suggestions
            );
        }

        /**
         * The first matching rule wins: script files give 0.99; source packs or an override or
         * customization give 0.98; otherwise ADDED gives 0.92 and everything else 0.94. For
         * example, a resource-stack removal with no scripts and no packs gets 0.94.
         */
        private double issueConfidence() {
            if (!scriptFiles.isEmpty()) {
                return 0.99;
            }
            if (!sourcePacks.isEmpty() || key.change() == Change.OVERRIDDEN || key.change() == Change.CUSTOMIZED) {
                return 0.98;
            }
            return key.change() == Change.ADDED ? 0.92 : 0.94;
        }

        /**
         * A non-blank script source wins first. After that, any pack id containing kubejs in any
         * case maps to kubejs; "pack:mod/examplemod" and "pack:mod:examplemod" map to examplemod;
         * other packs keep "pack:" plus their id in its original case; non-pack resources use
         * their provider id. The length check greater than 4 keeps a bare "mod/" from yielding an
         * empty id.
         */
        private static String modificationSource(ResourceInfo effective, ScriptEvidence script) {
            if (script != null && !script.sourceModId().isBlank()) {
                return script.sourceModId();
            }
            if (effective == null) {
                return "";
            }
            String source = effective.sourceFileName() == null ? "" : effective.sourceFileName();
            if (source.startsWith("pack:")) {
                String packId = source.substring("pack:".length());
                String lower = packId.toLowerCase(Locale.ROOT);
                if (lower.contains("kubejs")) {
                    return "kubejs";
                }
                if (lower.startsWith("mod/") && lower.length() > 4) {
                    return lower.substring(4);
                }
                if (lower.startsWith("mod:") && lower.length() > 4) {
                    return lower.substring(4);
                }
                return "pack:" + packId;
            }
            return effective.providerModId() == null ? "" : effective.providerModId();
        }

        /**
         * Combines kind and change into a stable operation id, for example
         * pack_data_map_customized, which is also used in the diagnostic id.
         */
        private static String operationType(Change change, ResourceKind kind) {
            String base = switch (kind) {
                case RECIPE -> "recipe";
                case LOOT -> "loot";
                case WORLDGEN -> "worldgen";
                case TAG -> "tag";
                case DATA_MAP -> "data_map";
                case OTHER -> "resource";
            };
            return switch (change) {
                case REMOVED -> "pack_" + base + "_removed";
                case OVERRIDDEN -> "pack_" + base + "_overridden";
                case CUSTOMIZED -> "pack_" + base + "_customized";
                case TRANSFORMED -> "pack_" + base + "_transformed";
                case ADDED -> "pack_" + base + "_added";
            };
        }

        private static String title(Change change, ResourceKind kind, boolean sourceKnown) {
            String noun = switch (kind) {
                case RECIPE -> "Recipe";
                case LOOT -> "Loot table";
                case WORLDGEN -> "Worldgen resource";
                case TAG -> "Tag";
                case DATA_MAP -> "Data map";
                case OTHER -> "Resource";
            };
            // None of the nouns ends in "s", so each title gets a plural "s", for example "Loot
            // tables overridden by pack customization".
            String plural = noun + (noun.endsWith("s") ? "" : "s");
            return switch (change) {
                case REMOVED -> plural + (sourceKnown ? " removed by pack customization" : " removed from effective pack data");
                case OVERRIDDEN -> plural + " overridden by pack customization";
                case CUSTOMIZED -> plural + " customized by active pack data";
                case TRANSFORMED -> plural + " transformed by pack scripts";
                case ADDED -> plural + " added dynamically by pack customization";
            };
        }

        /**
         * For example, two removed recipes with source kubejs give "2 recipes were classified as
         * removed when comparing ... Modification source: kubejs."; a blank source adds no
         * trailing sentence.
         */
        private static String description(Change change, ResourceKind kind, int count, String source) {
            String sourceText = source == null || source.isBlank() ? "" : " Modification source: " + source + ".";
            return count + " " + kind.labelPlural() + " were classified as " + change.name().toLowerCase(Locale.ROOT)
                    + " when comparing original mod-container data with the active/effective pack state." + sourceText;
        }

        /**
         * Uses the enum names, for example pack_data_map_removed; unlike operationType, loot gives
         * "loot" here rather than "loot_table".
         */
        private static String subjectType(Change change, ResourceKind kind) {
            return "pack_" + kind.name().toLowerCase(Locale.ROOT) + "_" + change.name().toLowerCase(Locale.ROOT);
        }

        /**
         * Lowercases the value, turns each run of characters outside a-z, 0-9, '_', '.' and '-'
         * into one '_', and cuts it to 96 characters. For example "Example Mod|output" gives
         * example_mod_output; null or blank gives "unknown".
         */
        private static String stableToken(String value) {
            String normalized = value == null ? "unknown" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]+", "_");
            if (normalized.length() > 96) {
                normalized = normalized.substring(0, 96);
            }
            return normalized.isBlank() ? "unknown" : normalized;
        }
    }

    /**
     * Everything known about one recipe id from scripts. The flags record which pattern kinds
     * matched it, and files lists each script that mentions it.
     */
    private record ScriptEvidence(
            boolean removed,
            boolean transformed,
            boolean declared,
            String sourceModId,
            List<String> files
    ) {
        static ScriptEvidence none() {
            return new ScriptEvidence(false, false, false, "", List.of());
        }

        /**
         * The flags are ORed and the file lists are united in first-seen order. The first
         * non-blank source wins, and kubejs roots are scanned before the CraftTweaker root, so an
         * id mentioned by both keeps kubejs as its source.
         */
        ScriptEvidence merge(ScriptEvidence other) {
            LinkedHashSet<String> all = new LinkedHashSet<>(files);
            all.addAll(other.files);
            String source = !sourceModId.isBlank() ? sourceModId : other.sourceModId;
            return new ScriptEvidence(
                    removed || other.removed,
                    transformed || other.transformed,
                    declared || other.declared,
                    source,
                    List.copyOf(all)
            );
        }
    }

    /**
     * One filter field from a remove body: kind is output, input, mod or type, lowercased; value
     * is the trimmed string as written.
     */
    private record ScriptRule(String kind, String value, String sourceModId, String file) {
    }

    /**
     * complete is true when the rule came from removeEntriesCompletely.
     */
    private record ItemVisibilityRule(String itemId, String sourceModId, String file, boolean complete) {
    }

    /**
     * Immutable result of one scan. recipes is keyed by lowercased recipe id, and both rule lists
     * are deduplicated copies.
     */
    private static final class ScriptIndex {
        private final Map<String, ScriptEvidence> recipes;
        private final List<ScriptRule> recipeRules;
        private final List<ItemVisibilityRule> itemVisibilityRules;

        private ScriptIndex(Map<String, ScriptEvidence> recipes, List<ScriptRule> recipeRules, List<ItemVisibilityRule> itemVisibilityRules) {
            this.recipes = recipes;
            this.recipeRules = recipeRules == null ? List.of() : List.copyOf(recipeRules);
            this.itemVisibilityRules = itemVisibilityRules == null ? List.of() : List.copyOf(itemVisibilityRules);
        }

        /**
         * The lookup id is lowercased and trimmed like the stored keys; an unknown or null id
         * gives empty evidence.
         */
        ScriptEvidence forRecipe(String recipeId) {
            return recipes.getOrDefault(safeLower(recipeId), ScriptEvidence.none());
        }

        List<ScriptRule> recipeRules() {
            return recipeRules;
        }

        List<ItemVisibilityRule> itemVisibilityRules() {
            return itemVisibilityRules;
        }

        /**
         * Scans the kubejs server, startup and client roots in that order, then the scripts root
         * only when CraftTweaker is loaded. The counters are one-element arrays so that every
         * recursive call draws on one shared budget, which means earlier roots use up the caps
         * first. distinct() drops identical rules, such as the same filter repeated in one file.
         */
        static ScriptIndex scan(Path gameDirectory, Set<String> loadedMods) {
            if (gameDirectory == null || !Files.isDirectory(gameDirectory)) {
                return new ScriptIndex(Map.of(), List.of(), List.of());
            }
            Map<String, ScriptEvidence> result = new LinkedHashMap<>();
            List<ScriptRule> recipeRules = new ArrayList<>();
            List<ItemVisibilityRule> itemVisibilityRules = new ArrayList<>();
            long[] totalBytes = {0L};
            int[] files = {0};
            int[] traversed = {0};
            scanRoot(gameDirectory.resolve("kubejs/server_scripts"), "kubejs", result, recipeRules, itemVisibilityRules, totalBytes, files, traversed);
            scanRoot(gameDirectory.resolve("kubejs/startup_scripts"), "kubejs", result, recipeRules, itemVisibilityRules, totalBytes, files, traversed);
            scanRoot(gameDirectory.resolve("kubejs/client_scripts"), "kubejs", result, recipeRules, itemVisibilityRules, totalBytes, files, traversed);
            if (loadedMods.contains("crafttweaker")) {
                scanRoot(gameDirectory.resolve("scripts"), "crafttweaker", result, recipeRules, itemVisibilityRules, totalBytes, files, traversed);
            }
            return new ScriptIndex(Map.copyOf(result), recipeRules.stream().distinct().toList(), itemVisibilityRules.stream().distinct().toList());
        }

        private static void scanRoot(
                Path root,
                String sourceModId,
                Map<String, ScriptEvidence> result,
                List<ScriptRule> recipeRules,
                List<ItemVisibilityRule> itemVisibilityRules,
                long[] totalBytes,
                int[] files,
                int[] traversed
        ) {
            // A missing root, or a budget already used up by earlier roots, skips this root
            // entirely.
            if (!Files.isDirectory(root) || stopScriptTraversal(totalBytes, files, traversed)) {
                return;
            }
            scanScriptDirectory(root, root, sourceModId, result, recipeRules, itemVisibilityRules, totalBytes, files, traversed);
        }

        private static void scanScriptDirectory(
                Path root,
                Path directory,
                String sourceModId,
                Map<String, ScriptEvidence> result,
                List<ScriptRule> recipeRules,
                List<ItemVisibilityRule> itemVisibilityRules,
                long[] totalBytes,
                int[] files,
                int[] traversed
        ) {
            // Children are sorted so that results and cap cutoffs do not depend on listing order.
            // A directory that cannot be listed is skipped silently, together with everything
            // beneath it.
            if (stopScriptTraversal(totalBytes, files, traversed)) {
                return;
            }
            List<Path> children;
            try (Stream<Path> stream = Files.list(directory)) {
                children = stream.sorted().toList();
            } catch (IOException | RuntimeException ignored) {
                return;
            }
            for (Path file : children) {
                if (stopScriptTraversal(totalBytes, files, traversed)) {
                    return;
                }
                // Every visited entry counts toward the traversal cap, including directories and
                // files that are not scripts.
                traversed[0]++;
                // Symbolic links are not followed: a linked directory is neither a directory nor a
                // regular file under NOFOLLOW_LINKS, so it is skipped.
                if (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) {
                    scanScriptDirectory(root, file, sourceModId, result, recipeRules, itemVisibilityRules, totalBytes, files, traversed);
                    continue;
                }
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                String lowerName = file.getFileName().toString().toLowerCase(Locale.ROOT);
                // Both script dialects accept .js, .ts and .zs files; which patterns run depends
                // on the root, not on the extension.
                if (!(lowerName.endsWith(".js") || lowerName.endsWith(".ts") || lowerName.endsWith(".zs"))) {
                    continue;
                }
                long size;
                try {
                    size = Files.size(file);
                } catch (IOException ignored) {
                    continue;
                }
                // Empty files, files over the per-file cap, and files that would push the total
                // over its cap are skipped. A later, smaller file can still fit, and the counters
                // grow only after a successful read.
                if (size <= 0L || size > MAX_SCRIPT_FILE_BYTES || totalBytes[0] + size > MAX_SCRIPT_TOTAL_BYTES) {
                    continue;
                }
                String text;
                try {
                    text = Files.readString(file, StandardCharsets.UTF_8);
                } catch (IOException ignored) {
                    continue;
                }
                files[0]++;
                totalBytes[0] += size;
                // Paths are relative to their script root and use forward slashes, so
                // kubejs/server_scripts/recipes/a.js is recorded as recipes/a.js.
                String relative = root.relativize(file).toString().replace('\\', '/');
                // kubejs roots run every recipe and visibility pattern; the CraftTweaker root runs
                // only its remove-by-name pattern and produces no filter or visibility rules.
                if ("kubejs".equals(sourceModId)) {
                    addMatches(result, KUBEJS_REMOVE_ID, text, sourceModId, relative, true, false, false);
                    addMatches(result, KUBEJS_REPLACE_ID, text, sourceModId, relative, false, true, false);
                    addMatches(result, KUBEJS_DECLARED_RECIPE_ID, text, sourceModId, relative, false, false, true);
                    addRecipeFilterRules(recipeRules, text, sourceModId, relative);
                    addItemVisibilityRules(itemVisibilityRules, text, sourceModId, relative);
                } else if ("crafttweaker".equals(sourceModId)) {
                    addMatches(result, CRAFTTWEAKER_REMOVE_BY_NAME, text, sourceModId, relative, true, false, false);
                }
            }
        }

        /**
         * Scanning also stops when the thread is interrupted; since each cap is tested with >=,
         * reaching a cap exactly is enough to stop.
         */
        private static boolean stopScriptTraversal(long[] totalBytes, int[] files, int[] traversed) {
            return Thread.currentThread().isInterrupted()
                    || files[0] >= MAX_SCRIPT_FILES
                    || totalBytes[0] >= MAX_SCRIPT_TOTAL_BYTES
                    || traversed[0] >= MAX_SCRIPT_TRAVERSAL_ENTRIES;
        }

        /**
         * Each remove({...}) body becomes one rule per filter field. For example
         * remove({output:'minecraft:stone', mod:'examplemod'}) gives (output, minecraft:stone) and
         * (mod, examplemod). Blank values are dropped, and values keep their case.
         */
        private static void addRecipeFilterRules(List<ScriptRule> rules, String text, String sourceModId, String file) {
            Matcher remove = KUBEJS_REMOVE_FILTER.matcher(text == null ? "" : text);
            while (remove.find()) {
                String body = remove.group(1);
                if (body == null) {
                    continue;
                }
                Matcher field = KUBEJS_FILTER_FIELD.matcher(body);
                while (field.find()) {
                    String kind = safeLower(field.group(1));
                    if ("id".equals(kind)) {
                        continue;
                    }
                    String value = field.group(2) == null ? "" : field.group(2).trim();
                    if (!value.isBlank()) {
                        rules.add(new ScriptRule(kind, value, sourceModId, file));
                    }
                }
            }
        }

        /**
         * For each removeEntries block, only remove calls on the block's own callback parameter
         * are collected. With event => { event.remove('minecraft:stick') }, minecraft:stick is
         * hidden, while other.remove(...) in the same body is ignored.
         */
        private static void addItemVisibilityRules(
                List<ItemVisibilityRule> rules,
                String text,
                String sourceModId,
                String file
        ) {
            Matcher block = RECIPE_VIEWER_ITEM_BLOCK.matcher(text == null ? "" : text);
            while (block.find()) {
                boolean complete = block.group(1) != null && !block.group(1).isBlank();
                String variable = block.group(2);
                String body = block.group(3);
                if (variable == null || body == null) {
                    continue;
                }
                // The parameter name is quoted so that '$' and other regex characters in it match
                // literally; a new pattern is compiled for each block because the name varies.
                Pattern removePattern = Pattern.compile(
                        "\\b" + Pattern.quote(variable)
                                + "\\.remove\\s*\\(\\s*['\\\"]([a-z0-9_.-]+:[a-z0-9_./-]+)['\\\"]",
                        Pattern.CASE_INSENSITIVE);
                Matcher remove = removePattern.matcher(body);
                while (remove.find()) {
                    String itemId = safeLower(remove.group(1));
                    if (!itemId.isBlank()) {
                        rules.add(new ItemVisibilityRule(itemId, sourceModId, file, complete));
                    }
                }
            }
        }

        /**
         * Each match becomes single-file evidence carrying the given flags and is merged under its
         * lowercased id, so one id matched by both remove and .id patterns ends up both removed
         * and declared.
         */
        private static void addMatches(
                Map<String, ScriptEvidence> result,
                Pattern pattern,
                String text,
                String sourceModId,
                String file,
                boolean removed,
                boolean transformed,
                boolean declared
        ) {
            Matcher matcher = pattern.matcher(text == null ? "" : text);
            while (matcher.find()) {
                String id = safeLower(matcher.group(1));
                if (id.isBlank()) {
                    continue;
                }
                ScriptEvidence evidence = new ScriptEvidence(removed, transformed, declared, sourceModId, List.of(file));
                result.merge(id, evidence, ScriptEvidence::merge);
            }
        }
    }

    /**
     * Removes a single trailing ".json"; other values, including null, are returned unchanged.
     */
    private static String stripJson(String value) {
        return value != null && value.endsWith(".json") ? value.substring(0, value.length() - 5) : value;
    }

    /**
     * Null gives an empty string, and Locale.ROOT keeps the lowercasing independent of the default
     * locale, so ids compare the same on every system.
     */
    private static String safeLower(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
