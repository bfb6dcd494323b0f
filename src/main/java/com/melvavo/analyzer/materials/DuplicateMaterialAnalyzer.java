/*
 * Flags possible duplicate materials: items from different mods that share a material tag key such
 * as ingots/copper. Item tags are bucketed by category and material. Each bucket with at least two
 * items and two providers gets up to five evidence signals: shared tag, different providers,
 * overlapping recipe output and input types, and material-named ids. Their weights come from
 * MelvaVoConfig, and the shared EvidenceEngine combines them into a confidence. Buckets below the
 * configured minimum are dropped. Severity and wording depend on whether any tag in the bucket is
 * a "c:" or "forge:" tag, and the results are sorted by diagnostic id.
 */
package com.melvavo.analyzer.materials;

import com.melvavo.analyzer.Analyzer;
import com.melvavo.config.MelvaVoConfig;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticSeverity;
import com.melvavo.diagnostics.EvidenceEngine;
import com.melvavo.graph.Graph;
import com.melvavo.model.recipe.RecipeInfo;
import com.melvavo.model.recipe.RecipeIngredientInfo;
import com.melvavo.model.registry.RegistryEntry;
import com.melvavo.model.tag.TagInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Heuristically identifies likely duplicate material families such as two ingot providers.
 *
 * <p>The analyzer never calls a pair broken or incompatible.</p>
 */
public final class DuplicateMaterialAnalyzer implements Analyzer {

    /**
     * Only tag paths whose first segment is exactly one of these names become candidate buckets.
     */
    private static final Set<String> MATERIAL_CATEGORIES = Set.of(
        "ingots", "nuggets", "ores", "dusts", "plates", "gems", "raw_materials", "storage_blocks"
    );

    private final EvidenceEngine evidenceEngine = new EvidenceEngine();

    @Override
    public List<Diagnostic> analyze(ModpackSnapshot snapshot, Graph graph) {
        // Maps each registered item id to its source mod, or to "" when the registry entry has no
        // source.
        Map<String, String> itemProviders = itemProviders(snapshot.registryEntries());
        Map<MaterialKey, CandidateGroup> groups = buildGroups(snapshot.tags());
        RecipeRoleIndex recipeRoles = buildRecipeRoleIndex(snapshot.recipes());
        List<Diagnostic> diagnostics = new ArrayList<>();

        for (Map.Entry<MaterialKey, CandidateGroup> entry : groups.entrySet()) {
            MaterialKey key = entry.getKey();
            CandidateGroup group = entry.getValue();
            // Items from every tag with the same key are already merged; sorting fixes the order
            // of objects and of Jaccard pairs.
            List<String> items = group.items().stream().sorted().toList();
            if (items.size() < 2) continue;

            Set<String> providers = new TreeSet<>();
            // Items absent from the registry fall back to their id namespace. Registered items
            // with no source map to "" and are removed next, so they never count toward the two
            // providers.
            for (String item : items) providers.add(itemProviders.getOrDefault(item, namespace(item)));
            providers.removeIf(String::isBlank);
            if (providers.size() < 2) continue;

            // Both role similarities lie between 0 and 1 and are 0 when fewer than two items
            // appear in any recipe of that role.
            double outputRoleSimilarity = sharedRecipeRole(recipeRoles.outputTypesByItem(), items);
            double inputRoleSimilarity = sharedRecipeRole(recipeRoles.inputTypesByItem(), items);
            double idSimilarity = idMaterialSimilarity(items, key.material());
            List<String> objects = items.stream().map(item -> "item:" + item).toList();

            // The tag and provider signals always match at full weight. The other three match only
            // when their similarity is positive, and their weight is scaled by it: output
            // similarity 0.5 with a configured weight of 2 passes a weight of 1.
            List<EvidenceEngine.Signal> signals = List.of(
                EvidenceEngine.Signal.matched(
                    "SHARED_MATERIAL_TAG",
                    "The items share compatibility material tag(s) for " + key.category() + "/" + key.material()
                        + ": " + String.join(", ", group.tagIds()),
                    objects,
                    MelvaVoConfig.MATERIAL_TAG_WEIGHT.get()
                ),
                EvidenceEngine.Signal.matched(
                    "DIFFERENT_PROVIDERS",
                    "The candidate items are provided by multiple mods: " + String.join(", ", providers),
                    objects,
                    MelvaVoConfig.MATERIAL_PROVIDER_WEIGHT.get()
                ),
                EvidenceEngine.Signal.when(
                    outputRoleSimilarity > 0.0,
                    "SIMILAR_OUTPUT_ROLE",
                    "The items are produced by overlapping recipe-type roles (similarity "
                        + percent(outputRoleSimilarity) + ").",
                    objects,
                    MelvaVoConfig.MATERIAL_OUTPUT_ROLE_WEIGHT.get() * outputRoleSimilarity
                ),
                EvidenceEngine.Signal.when(
                    inputRoleSimilarity > 0.0,
                    "SIMILAR_USAGE_ROLE",
                    "The items are consumed by overlapping recipe-type roles (similarity "
                        + percent(inputRoleSimilarity) + ").",
                    objects,
                    MelvaVoConfig.MATERIAL_USAGE_WEIGHT.get() * inputRoleSimilarity
                ),
                EvidenceEngine.Signal.when(
                    idSimilarity > 0.0,
                    "SIMILAR_RESOURCE_IDS",
                    "Most candidate resource IDs also contain the material name (supporting signal only).",
                    objects,
                    MelvaVoConfig.MATERIAL_ID_WEIGHT.get() * idSimilarity
                )
            );

            EvidenceEngine.Assessment assessment = evidenceEngine.assess(signals);
            // The threshold is read from config on every bucket, so a lower setting reports weaker
            // candidates.
            if (assessment.confidence().score() < MelvaVoConfig.MATERIAL_MIN_CONFIDENCE.get()) {
                continue;
            }

            boolean sharedCompatibilityTag = group.tagIds().stream()
                .anyMatch(DuplicateMaterialAnalyzer::compatibilityTag);
            // A shared "c:" or "forge:" tag keeps the finding informational; otherwise it becomes
            // a warning only at a score of 0.75 or higher.
            DiagnosticSeverity severity = sharedCompatibilityTag
                ? DiagnosticSeverity.INFO
                : assessment.confidence().score() >= 0.75 ? DiagnosticSeverity.WARNING : DiagnosticSeverity.INFO;
            String description = sharedCompatibilityTag
                ? "Multiple item implementations share the same conventional compatibility material tag."
                : "Multiple item implementations appear to represent the same material role. This is a compatibility finding, not proof that either item is broken.";
            String impact = sharedCompatibilityTag
                ? "The providers are already unified by a shared compatibility tag, so tag-aware recipes and machines can normally accept either implementation."
                : "Recipes, tags and machines may disagree about which provider's material should be treated as canonical.";
            List<String> suggestions = sharedCompatibilityTag
                ? List.of(
                    "Keep this as informational unless a recipe or machine bypasses the shared compatibility tag.",
                    "Use a custom preference rule only when the modpack intentionally needs one provider to be canonical."
                )
                : List.of(
                    "Review which material should be canonical for this modpack.",
                    "Compare recipes and tag membership before creating any compatibility patch.",
                    "Do not remove or replace a provider automatically based on this diagnostic alone."
                );
            // The provider list is copied from the TreeSet, so it is in sorted order.
            diagnostics.add(new Diagnostic(
                "material:possible_duplicate:" + safeKey(key),
                "Potential duplicate material: " + humanize(key),
                description,
                severity,
                objects,
                List.copyOf(providers),
                impact,
                assessment.evidence(),
                assessment.confidence(),
                suggestions
            ));
        }

        // Sorting by id gives a stable output order independent of map iteration.
        diagnostics.sort(java.util.Comparator.comparing(Diagnostic::id));
        return List.copyOf(diagnostics);
    }

    private static Map<MaterialKey, CandidateGroup> buildGroups(List<TagInfo> tags) {
        // Orders keys by category, then material, so bucket iteration is deterministic.
        Map<MaterialKey, MutableCandidateGroup> mutable = new TreeMap<>(
            java.util.Comparator.comparing(MaterialKey::category).thenComparing(MaterialKey::material)
        );
        for (TagInfo tag : tags) {
            // Only item-registry tags are used, and empty tags are skipped. Tags such as
            // c:ingots/copper and forge:ingots/copper share the key (ingots, copper) and merge
            // into one bucket.
            if (!"minecraft:item".equals(tag.registryId())) continue;
            MaterialKey key = materialKey(tag.tagId());
            if (key == null || tag.members().isEmpty()) continue;
            MutableCandidateGroup group = mutable.computeIfAbsent(key, ignored -> new MutableCandidateGroup());
            group.items.addAll(tag.members());
            group.tagIds.add(tag.tagId());
        }
        Map<MaterialKey, CandidateGroup> result = new LinkedHashMap<>();
        mutable.forEach((key, group) -> result.put(key, new CandidateGroup(
            Set.copyOf(group.items),
            Set.copyOf(group.tagIds)
        )));
        return result;
    }

    /**
     * "c:ingots/copper" gives (ingots, copper), and "forge:ores/deepslate/tin" takes its last
     * segment to give (ores, tin). "c:ingots" has a single segment and yields null, as does any
     * unlisted first segment.
     */
    private static MaterialKey materialKey(String tagId) {
        if (tagId == null || tagId.isBlank()) return null;
        int colon = tagId.indexOf(':');
        String path = colon >= 0 ? tagId.substring(colon + 1) : tagId;
        String[] parts = path.split("/");
        if (parts.length < 2 || !MATERIAL_CATEGORIES.contains(parts[0])) return null;
        String material = parts[parts.length - 1].trim().toLowerCase(Locale.ROOT);
        if (material.isBlank()) return null;
        return new MaterialKey(parts[0], material);
    }

    /**
     * A later entry for the same item id overwrites an earlier one.
     */
    private static Map<String, String> itemProviders(List<RegistryEntry> entries) {
        Map<String, String> result = new LinkedHashMap<>();
        for (RegistryEntry entry : entries) {
            if ("minecraft:item".equals(entry.registryId()) && entry.objectId() != null) {
                result.put(entry.objectId(), entry.sourceModId() == null ? "" : entry.sourceModId());
            }
        }
        return result;
    }

    /**
     * Recipes without a type are skipped entirely, including their inputs, because the type is the
     * role being compared.
     */
    private static RecipeRoleIndex buildRecipeRoleIndex(List<RecipeInfo> recipes) {
        Map<String, Set<String>> outputTypesByItem = new LinkedHashMap<>();
        Map<String, Set<String>> inputTypesByItem = new LinkedHashMap<>();
        for (RecipeInfo recipe : recipes) {
            String type = recipe.recipeTypeId();
            if (type == null || type.isBlank()) continue;

            String output = recipe.outputItemId();
            if (output != null && !output.isBlank()) {
                outputTypesByItem.computeIfAbsent(output, ignored -> new LinkedHashSet<>()).add(type);
            }

            // Every alternative accepted by an ingredient counts as consuming the item in this
            // recipe type.
            for (RecipeIngredientInfo input : recipe.inputs()) {
                for (String item : input.acceptedItemIds()) {
                    if (item == null || item.isBlank()) continue;
                    inputTypesByItem.computeIfAbsent(item, ignored -> new LinkedHashSet<>()).add(type);
                }
            }
        }
        return new RecipeRoleIndex(freezeRoleIndex(outputTypesByItem), freezeRoleIndex(inputTypesByItem));
    }

    /**
     * Copies each role set and the map itself into unmodifiable collections.
     */
    private static Map<String, Set<String>> freezeRoleIndex(Map<String, Set<String>> mutable) {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        mutable.forEach((item, types) -> result.put(item, Set.copyOf(types)));
        return Map.copyOf(result);
    }

    /**
     * Averages the pairwise Jaccard index values of the items' recipe-type sets. With more than two
     * candidates this avoids choosing an arbitrary pair for the evidence score.
     */
    private static double sharedRecipeRole(Map<String, Set<String>> roleIndex, List<String> items) {
        // Items with no recipes in this role are left out, so with five candidates of which two
        // have recipes, only that one pair is compared.
        List<Set<String>> roles = new ArrayList<>();
        for (String item : items) {
            Set<String> types = roleIndex.get(item);
            if (types != null && !types.isEmpty()) roles.add(types);
        }
        return averagePairwiseJaccard(roles);
    }

    /**
     * For {a,b} and {b,c} the index is 1/3. Adding {b} gives pairs 1/3, 1/2 and 1/2, which average
     * to about 0.44. Fewer than two sets give 0.
     */
    private static double averagePairwiseJaccard(List<Set<String>> sets) {
        if (sets.size() < 2) return 0.0;
        double sum = 0.0;
        int pairs = 0;
        for (int i = 0; i < sets.size(); i++) {
            for (int j = i + 1; j < sets.size(); j++) {
                Set<String> union = new LinkedHashSet<>(sets.get(i));
                union.addAll(sets.get(j));
                if (union.isEmpty()) continue;
                Set<String> intersection = new LinkedHashSet<>(sets.get(i));
                intersection.retainAll(sets.get(j));
                sum += (double) intersection.size() / union.size();
                pairs++;
            }
        }
        return pairs == 0 ? 0.0 : sum / pairs;
    }

    /**
     * This is a plain substring test on lowercased paths. For material "copper", the items
     * x:copper_ingot, y:ingot_copper and z:cu_ingot give 2 of 3, about 0.67.
     */
    private static double idMaterialSimilarity(List<String> items, String material) {
        if (items.isEmpty()) return 0.0;
        long matches = items.stream()
            .map(DuplicateMaterialAnalyzer::path)
            .filter(path -> path.contains(material))
            .count();
        return (double) matches / items.size();
    }

    /**
     * Only the "c" and "forge" namespaces count as shared compatibility tags.
     */
    private static boolean compatibilityTag(String tagId) {
        if (tagId == null) return false;
        return tagId.startsWith("c:") || tagId.startsWith("forge:");
    }

    /**
     * Drops the namespace and lowercases the rest so it can be matched against the already
     * lowercased material.
     */
    private static String path(String id) {
        if (id == null) return "";
        int colon = id.indexOf(':');
        return (colon >= 0 ? id.substring(colon + 1) : id).toLowerCase(Locale.ROOT);
    }

    /**
     * Same rule as in the id parsing above: no colon, or a leading colon, means "minecraft".
     */
    private static String namespace(String id) {
        if (id == null) return "";
        int colon = id.indexOf(':');
        return colon > 0 ? id.substring(0, colon) : "minecraft";
    }

    /**
     * Characters outside lowercase letters, digits and _./- become underscores, so (gems, "ruby+")
     * gives "gems:ruby_".
     */
    private static String safeKey(MaterialKey key) {
        return key.category() + ":" + key.material().replaceAll("[^a-z0-9_./-]", "_");
    }

    /**
     * (ingots, rose_gold) gives "rose gold ingot", and (raw_materials, tin) gives "tin raw
     * material".
     */
    private static String humanize(MaterialKey key) {
        return key.material().replace('_', ' ') + " " + singular(key.category()).replace('_', ' ');
    }

    /**
     * Only a single trailing "s" is removed, which fits every name in the category set.
     */
    private static String singular(String category) {
        if (category.endsWith("s") && category.length() > 1) return category.substring(0, category.length() - 1);
        return category;
    }

    /**
     * Rounds to a whole percent, so 0.333 gives "33%".
     */
    private static String percent(double value) {
        return Math.round(value * 100.0) + "%";
    }

    /**
     * The bucket key: the tag path's first segment and its lowercased last segment.
     */
    private record MaterialKey(String category, String material) {}

    /**
     * The frozen items and contributing tag ids of one bucket, copied from the mutable builder.
     */
    private record CandidateGroup(Set<String> items, Set<String> tagIds) {}

    /**
     * Recipe-type sets per item, split by whether the item is produced or consumed.
     */
    private record RecipeRoleIndex(
        Map<String, Set<String>> outputTypesByItem,
        Map<String, Set<String>> inputTypesByItem
    ) {}

    /**
     * Accumulates one bucket while tags are scanned; the sets drop items and tag ids that repeat
     * across overlapping tags.
     */
    private static final class MutableCandidateGroup {
        private final Set<String> items = new TreeSet<>();
        private final Set<String> tagIds = new TreeSet<>();
    }
}
