/*
 * Computes the differences between two modpack snapshots and a SHA-256 fingerprint of one
 * snapshot's content. Mods, registry entries, recipes, tags, resources, loot tables and worldgen
 * entries are each reduced to a key and a length-prefixed signature string. compare maps keys to
 * signatures per category and emits ADDED, REMOVED or CHANGED entries, while semanticFingerprint
 * hashes the same keys and signatures in key order. Both skip the mod whose id is "melvavo" and
 * melvavo-provided resources that are not generated sources. semanticallyEquivalent is a cheaper
 * order-sensitive check that compare runs first to skip the per-category work.
 */
package com.melvavo.diff;

import com.melvavo.core.ModpackSnapshot;
import com.melvavo.fixes.GeneratedPackLayout;
import com.melvavo.model.dependency.DependencyInfo;
import com.melvavo.model.loot.LootInfo;
import com.melvavo.model.mod.ModInfo;
import com.melvavo.model.recipe.RecipeInfo;
import com.melvavo.model.recipe.RecipeIngredientInfo;
import com.melvavo.model.registry.RegistryEntry;
import com.melvavo.model.resource.ResourceInfo;
import com.melvavo.model.tag.TagInfo;
import com.melvavo.model.worldgen.WorldgenInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class ModpackDiffEngine {
    /**
     * Returns an empty diff when either snapshot is null, and a diff with no entries when the
     * snapshots are semantically equivalent. Otherwise each category is compared by key, so list
     * order does not matter: reordered but otherwise equal lists fail the equivalence check yet
     * still yield no entries here.
     */
    public ModpackDiff compare(ModpackSnapshot before, ModpackSnapshot after) {
        if (before == null || after == null) {
            return ModpackDiff.empty();
        }
        if (semanticallyEquivalent(before, after)) {
            return new ModpackDiff(before.packFingerprint(), after.packFingerprint(), List.of(), List.of());
        }
        List<DiffEntry> entries = new ArrayList<>();
        // Dependency changes go in their own list so they stay apart from the main entries.
        List<DiffEntry> resolvedMetadataEntries = new ArrayList<>();
        List<ModInfo> beforeMods = before.mods().stream().filter(mod -> !"melvavo".equals(mod.modId())).toList();
        List<ModInfo> afterMods = after.mods().stream().filter(mod -> !"melvavo".equals(mod.modId())).toList();
        compareCategory(entries, "mods", map(beforeMods, ModInfo::modId, ModpackDiffEngine::modSignature),
                map(afterMods, ModInfo::modId, ModpackDiffEngine::modSignature));
        // Only CHANGED is reported for dependency signatures, because a mod that appears or
        // disappears is already reported in the "mods" category.
        compareChangedOnly(resolvedMetadataEntries, "resolved_metadata",
                map(beforeMods, ModInfo::modId, ModpackDiffEngine::resolvedMetadataSignature),
                map(afterMods, ModInfo::modId, ModpackDiffEngine::resolvedMetadataSignature));
        // Keys that combine several fields use "|" so the same object id under two registries
        // stays distinct.
        compareCategory(entries, "registry", map(before.registryEntries(), entry -> entry.registryId() + "|" + entry.objectId(), ModpackDiffEngine::registrySignature),
                map(after.registryEntries(), entry -> entry.registryId() + "|" + entry.objectId(), ModpackDiffEngine::registrySignature));
        compareCategory(entries, "recipes", map(before.recipes(), RecipeInfo::recipeId, ModpackDiffEngine::recipeSignature),
                map(after.recipes(), RecipeInfo::recipeId, ModpackDiffEngine::recipeSignature));
        compareCategory(entries, "tags", map(before.tags(), tag -> tag.registryId() + "|" + tag.tagId(), ModpackDiffEngine::tagSignature),
                map(after.tags(), tag -> tag.registryId() + "|" + tag.tagId(), ModpackDiffEngine::tagSignature));
        List<ResourceInfo> beforeResources = before.resources().stream().filter(resource -> !hiddenMelvaVoBundledResource(resource)).toList();
        List<ResourceInfo> afterResources = after.resources().stream().filter(resource -> !hiddenMelvaVoBundledResource(resource)).toList();
        compareCategory(entries, "resources", map(beforeResources, resource -> resource.logicalKey() + "|" + resource.providerModId(), ModpackDiffEngine::resourceSignature),
                map(afterResources, resource -> resource.logicalKey() + "|" + resource.providerModId(), ModpackDiffEngine::resourceSignature));
        compareCategory(entries, "loot", map(before.loot(), loot -> loot.lootTableId() + "|" + loot.providerModId(), ModpackDiffEngine::lootSignature),
                map(after.loot(), loot -> loot.lootTableId() + "|" + loot.providerModId(), ModpackDiffEngine::lootSignature));
        compareCategory(entries, "worldgen", map(before.worldgen(), worldgen -> worldgen.registryType() + "|" + worldgen.objectId() + "|" + worldgen.providerModId(), ModpackDiffEngine::worldgenSignature),
                map(after.worldgen(), worldgen -> worldgen.registryType() + "|" + worldgen.objectId() + "|" + worldgen.providerModId(), ModpackDiffEngine::worldgenSignature));
        // Entries are sorted by category, then by the change type's name (ADDED, CHANGED,
        // REMOVED), then by key, so the output does not depend on the order of the snapshot lists.
        entries.sort(Comparator.comparing(DiffEntry::category).thenComparing(entry -> entry.changeType().name()).thenComparing(DiffEntry::key));
        resolvedMetadataEntries.sort(Comparator.comparing(DiffEntry::key));
        return new ModpackDiff(before.packFingerprint(), after.packFingerprint(), entries, resolvedMetadataEntries);
    }

    /**
     * Compares the lists element by element in order, so the same items in a different order count
     * as different. The melvavo mod and hidden bundled resources are skipped, and loot is compared
     * through its signatures rather than equals.
     */
    public static boolean semanticallyEquivalent(ModpackSnapshot before, ModpackSnapshot after) {
        if (before == null || after == null) {
            return false;
        }
        return sameFiltered(before.mods(), after.mods(), mod -> !"melvavo".equals(mod.modId()))
                && before.registryEntries().equals(after.registryEntries())
                && before.recipes().equals(after.recipes())
                && before.tags().equals(after.tags())
                && sameFiltered(before.resources(), after.resources(), resource -> !hiddenMelvaVoBundledResource(resource))
                && sameLootSemantics(before.loot(), after.loot())
                && before.worldgen().equals(after.worldgen());
    }

    /**
     * Returns "" for a null snapshot. Each category name is hashed even when the list is empty or
     * null, so content cannot shift from one category into the next without changing the hash.
     */
    public static String semanticFingerprint(ModpackSnapshot snapshot) {
        if (snapshot == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            hashCategory(digest, "mods", snapshot.mods(), mod -> !"melvavo".equals(mod.modId()), ModInfo::modId, ModpackDiffEngine::modSignature);
            // The same mod list is hashed a second time with the dependency signature, so a
            // dependency change alone changes the fingerprint.
            hashCategory(digest, "resolved_metadata", snapshot.mods(), mod -> !"melvavo".equals(mod.modId()), ModInfo::modId, ModpackDiffEngine::resolvedMetadataSignature);
            hashCategory(digest, "registry", snapshot.registryEntries(), entry -> true, entry -> entry.registryId() + "|" + entry.objectId(), ModpackDiffEngine::registrySignature);
            hashCategory(digest, "recipes", snapshot.recipes(), recipe -> true, RecipeInfo::recipeId, ModpackDiffEngine::recipeSignature);
            hashCategory(digest, "tags", snapshot.tags(), tag -> true, tag -> tag.registryId() + "|" + tag.tagId(), ModpackDiffEngine::tagSignature);
            hashCategory(digest, "resources", snapshot.resources(), resource -> !hiddenMelvaVoBundledResource(resource), resource -> resource.logicalKey() + "|" + resource.providerModId(), ModpackDiffEngine::resourceSignature);
            hashCategory(digest, "loot", snapshot.loot(), loot -> true, loot -> loot.lootTableId() + "|" + loot.providerModId(), ModpackDiffEngine::lootSignature);
            hashCategory(digest, "worldgen", snapshot.worldgen(), worldgen -> true, worldgen -> worldgen.registryType() + "|" + worldgen.objectId() + "|" + worldgen.providerModId(), ModpackDiffEngine::worldgenSignature);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this is rethrown unchecked.
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }

    private static <T> void hashCategory(
            MessageDigest digest,
            String category,
            List<T> values,
            Predicate<T> include,
            java.util.function.Function<T, String> key,
            java.util.function.Function<T, String> signature
    ) {
        updateDigest(digest, category);
        if (values == null || values.isEmpty()) {
            return;
        }
        // Items are sorted by key, with a null key treated as "", so the hash ignores list order.
        // Items sharing a key are all hashed, in their list order, because the stream sort is
        // stable.
        values.stream()
                .filter(include)
                .sorted(Comparator.comparing(item -> safeKey(key.apply(item))))
                .forEach(item -> {
                    updateDigest(digest, key.apply(item));
                    updateDigest(digest, signature.apply(item));
                });
    }

    private static String safeKey(String value) {
        return value == null ? "" : value;
    }

    /**
     * Each value is framed as its UTF-16 length, ':', the UTF-8 bytes and a newline, so adjacent
     * values cannot run together: "ab","c" hashes as "2:ab\n1:c\n" and "a","bc" as "1:a\n2:bc\n".
     * A null value is hashed the same as "".
     */
    private static void updateDigest(MessageDigest digest, String value) {
        String safe = value == null ? "" : value;
        digest.update(Integer.toString(safe.length()).getBytes(StandardCharsets.UTF_8));
        digest.update((byte) ':');
        digest.update(safe.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) '\n');
    }

    /**
     * Two-pointer walk that skips excluded items on each side and compares the next included pair
     * with Objects.equals. The walk is true only when both sides run out together. For example,
     * [melvavo, A] and [A] are equal once the melvavo item is skipped.
     */
    private static <T> boolean sameFiltered(List<T> before, List<T> after, Predicate<T> include) {
        int beforeIndex = 0;
        int afterIndex = 0;
        while (true) {
            while (beforeIndex < before.size() && !include.test(before.get(beforeIndex))) {
                beforeIndex++;
            }
            while (afterIndex < after.size() && !include.test(after.get(afterIndex))) {
                afterIndex++;
            }
            boolean beforeDone = beforeIndex >= before.size();
            boolean afterDone = afterIndex >= after.size();
            if (beforeDone || afterDone) {
                return beforeDone && afterDone;
            }
            if (!java.util.Objects.equals(before.get(beforeIndex), after.get(afterIndex))) {
                return false;
            }
            beforeIndex++;
            afterIndex++;
        }
    }

    private static String modSignature(ModInfo mod) {
        return join(mod.modId(), mod.displayName(), mod.version(), mod.description(), mod.authors());
    }

    /**
     * Dependencies are sorted by their signatures, so their declared order does not matter.
     */
    private static String resolvedMetadataSignature(ModInfo mod) {
        List<String> dependencies = mod.dependencies().stream()
                .map(ModpackDiffEngine::dependencySignature)
                .sorted()
                .toList();
        return join(mod.modId(), String.join(",", dependencies));
    }

    private static String dependencySignature(DependencyInfo dependency) {
        return join(dependency.modId(), dependency.versionRange(), dependency.type(), dependency.ordering(), dependency.side());
    }

    private static String registrySignature(RegistryEntry entry) {
        return join(entry.registryId(), entry.objectId(), entry.sourceModId());
    }

    private static String recipeSignature(RecipeInfo recipe) {
        // Inputs are ordered by their slot index and conditions are sorted, so the same recipe
        // gives one signature whatever order the lists arrive in.
        List<String> inputs = recipe.inputs().stream()
                .sorted(Comparator.comparingInt(RecipeIngredientInfo::index))
                .map(ModpackDiffEngine::ingredientSignature)
                .toList();
        List<String> conditions = recipe.conditions().stream().sorted().toList();
        return join(recipe.recipeTypeId(), recipe.serializerId(), recipe.sourceModId(), recipe.outputItemId(), Integer.toString(recipe.outputCount()),
                Boolean.toString(recipe.special()), Boolean.toString(recipe.incomplete()), Boolean.toString(recipe.dynamicOutput()), Integer.toString(recipe.shapeWidth()),
                Integer.toString(recipe.shapeHeight()), String.join(";", inputs), String.join(";", conditions));
    }

    private static String ingredientSignature(RecipeIngredientInfo ingredient) {
        List<String> accepted = ingredient.acceptedItemIds().stream().sorted().toList();
        return join(Integer.toString(ingredient.index()), String.join(",", accepted), Boolean.toString(ingredient.explicitEmpty()),
                Boolean.toString(ingredient.unresolved()), Boolean.toString(ingredient.inspectionFailed()));
    }


    private static String tagSignature(TagInfo tag) {
        return join(tag.registryId(), tag.tagId(), tag.namespace(), String.join(",", tag.members().stream().sorted().toList()));
    }

    /**
     * True only for a non-null resource whose provider is "melvavo" and whose source file name
     * GeneratedPackLayout.isMelvaVoGeneratedSourceName rejects. Resources that pass that check
     * stay visible in diffs and fingerprints.
     */
    private static boolean hiddenMelvaVoBundledResource(ResourceInfo resource) {
        if (resource == null) {
            return false;
        }
        if (!"melvavo".equals(resource.providerModId())) {
            return false;
        }
        return !GeneratedPackLayout.isMelvaVoGeneratedSourceName(resource.sourceFileName());
    }

    private static String resourceSignature(ResourceInfo resource) {
        return join(resource.packType(), resource.namespace(), resource.path(), resource.providerModId(), Long.toString(resource.sizeBytes()),
                resource.sha256(), Boolean.toString(resource.json()), Boolean.toString(resource.validJson()));
    }

    /**
     * Backslashes become slashes, and the first "loot_tables/" segment, at the start or after a
     * slash, becomes "loot_table/". For example, "data\ex\loot_tables\blocks\a.json" becomes
     * "data/ex/loot_table/blocks/a.json", so either spelling of the folder gives the same loot
     * signature.
     */
    private static String canonicalLootResourcePath(String resourcePath) {
        if (resourcePath == null) {
            return "";
        }
        String path = resourcePath.replace('\\', '/');
        if (path.startsWith("loot_tables/")) {
            return "loot_table/" + path.substring("loot_tables/".length());
        }
        int marker = path.indexOf("/loot_tables/");
        if (marker >= 0) {
            return path.substring(0, marker) + "/loot_table/" + path.substring(marker + "/loot_tables/".length());
        }
        return path;
    }

    /**
     * Order-sensitive like the other equivalence checks: lists of different length, or any pair at
     * the same index whose id, provider or signature differ, make the check false.
     */
    private static boolean sameLootSemantics(List<LootInfo> before, List<LootInfo> after) {
        if (before.size() != after.size()) {
            return false;
        }
        for (int index = 0; index < before.size(); index++) {
            LootInfo old = before.get(index);
            LootInfo current = after.get(index);
            if (!java.util.Objects.equals(old.lootTableId(), current.lootTableId())
                    || !java.util.Objects.equals(old.providerModId(), current.providerModId())
                    || !lootSignature(old).equals(lootSignature(current))) {
                return false;
            }
        }
        return true;
    }

    private static String lootSignature(LootInfo loot) {
        return join(loot.lootTableId(), loot.providerModId(), loot.category(), canonicalLootResourcePath(loot.resourcePath()),
                Integer.toString(loot.pools()), String.join(",", loot.references().stream().sorted().toList()));
    }

    private static String worldgenSignature(WorldgenInfo worldgen) {
        return join(worldgen.registryType(), worldgen.objectId(), worldgen.providerModId(), worldgen.resourcePath(),
                String.join(",", worldgen.references().stream().sorted().toList()));
    }

    /**
     * Each value is written as its length, ':', the value and '|'. For example, join("a", null)
     * gives "1:a|0:|", so a '|' inside a value cannot fake a field boundary. Null and "" give the
     * same output.
     */
    private static String join(String... values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            String safe = value == null ? "" : value;
            out.append(safe.length()).append(':').append(safe).append('|');
        }
        return out.toString();
    }

    /**
     * A LinkedHashMap keeps first-insertion order; for a repeated key, the later item's signature
     * replaces the earlier one.
     */
    private static <T> Map<String, String> map(List<T> values, java.util.function.Function<T, String> key, java.util.function.Function<T, String> signature) {
        Map<String, String> mapped = new LinkedHashMap<>();
        for (T value : values) {
            mapped.put(key.apply(value), signature.apply(value));
        }
        return mapped;
    }

    /**
     * Keys present on only one side are ignored here, so only keys in both maps with different
     * signatures are reported.
     */
    private static void compareChangedOnly(List<DiffEntry> out, String category, Map<String, String> before, Map<String, String> after) {
        for (Map.Entry<String, String> entry : before.entrySet()) {
            String next = after.get(entry.getKey());
            if (next != null && !entry.getValue().equals(next)) {
                out.add(new DiffEntry(category, ChangeType.CHANGED, entry.getKey(), entry.getValue(), next));
            }
        }
    }
    private static void compareCategory(List<DiffEntry> out, String category, Map<String, String> before, Map<String, String> after) {
        for (Map.Entry<String, String> entry : before.entrySet()) {
            // Signatures come from join and are never null, so a null here means the key is absent
            // from the after map.
            String next = after.get(entry.getKey());
            if (next == null) {
                // A removed entry carries "" as its after value, and an added entry carries "" as
                // its before value.
                out.add(new DiffEntry(category, ChangeType.REMOVED, entry.getKey(), entry.getValue(), ""));
            } else if (!entry.getValue().equals(next)) {
                out.add(new DiffEntry(category, ChangeType.CHANGED, entry.getKey(), entry.getValue(), next));
            }
        }
        // A second pass over the after map catches keys that the first pass could not see.
        for (Map.Entry<String, String> entry : after.entrySet()) {
            if (!before.containsKey(entry.getKey())) {
                out.add(new DiffEntry(category, ChangeType.ADDED, entry.getKey(), "", entry.getValue()));
            }
        }
    }
}
