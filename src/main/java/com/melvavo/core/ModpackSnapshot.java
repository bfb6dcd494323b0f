/*
 * An immutable record of one modpack scan: the game, loader and Java versions, several
 * fingerprints, and the collected mods, dependency issues, registry entries, recipes, tags,
 * resources, loot and worldgen lists, plus a world identity and scan warnings. Four shorter
 * constructors pass their arguments to the canonical one, fill the fingerprint slots they lack and
 * set the world identity to "" and the warnings to an empty list. The compact constructor then
 * normalises every instance, however it was built, so readers never see a null list.
 */
package com.melvavo.core;

import com.melvavo.model.dependency.DependencyIssue;
import com.melvavo.model.loot.LootInfo;
import com.melvavo.model.mod.ModInfo;
import com.melvavo.model.recipe.RecipeInfo;
import com.melvavo.model.registry.RegistryEntry;
import com.melvavo.model.resource.ResourceInfo;
import com.melvavo.model.tag.TagInfo;
import com.melvavo.model.worldgen.WorldgenInfo;

import java.util.List;

/**
 * The component order here is the canonical constructor's parameter order, and every overload
 * below forwards its arguments by position, so reordering components means updating each
 * delegating call.
 */
public record ModpackSnapshot(
        String createdAt,
        String minecraftVersion,
        String loader,
        String loaderVersion,
        String javaVersion,
        String fingerprint,
        String packFingerprint,
        String environmentFingerprint,
        String analysisFingerprint,
        String legacyPackFingerprint,
        List<ModInfo> mods,
        List<DependencyIssue> dependencyIssues,
        List<RegistryEntry> registryEntries,
        List<RecipeInfo> recipes,
        List<TagInfo> tags,
        List<ResourceInfo> resources,
        List<LootInfo> loot,
        List<WorldgenInfo> worldgen,
        String worldIdentity,
        List<String> scanWarnings
) {
    /**
     * Takes a single fingerprint and copies it into all five fingerprint slots, including the
     * legacy pack fingerprint, which every other overload leaves empty unless it is given.
     */
    public ModpackSnapshot(
            String createdAt,
            String minecraftVersion,
            String loader,
            String loaderVersion,
            String javaVersion,
            String fingerprint,
            List<ModInfo> mods,
            List<DependencyIssue> dependencyIssues,
            List<RegistryEntry> registryEntries,
            List<RecipeInfo> recipes,
            List<TagInfo> tags,
            List<ResourceInfo> resources,
            List<LootInfo> loot,
            List<WorldgenInfo> worldgen
    ) {
        this(createdAt, minecraftVersion, loader, loaderVersion, javaVersion, fingerprint, fingerprint, fingerprint, fingerprint, fingerprint, mods, dependencyIssues, registryEntries, recipes, tags, resources, loot, worldgen, "", List.of());
    }

    /**
     * The environment fingerprint is taken from fingerprint and the legacy pack fingerprint is set
     * to "", so a snapshot built here has no legacy value.
     */
    public ModpackSnapshot(
            String createdAt,
            String minecraftVersion,
            String loader,
            String loaderVersion,
            String javaVersion,
            String fingerprint,
            String packFingerprint,
            String analysisFingerprint,
            List<ModInfo> mods,
            List<DependencyIssue> dependencyIssues,
            List<RegistryEntry> registryEntries,
            List<RecipeInfo> recipes,
            List<TagInfo> tags,
            List<ResourceInfo> resources,
            List<LootInfo> loot,
            List<WorldgenInfo> worldgen
    ) {
        this(createdAt, minecraftVersion, loader, loaderVersion, javaVersion, fingerprint, packFingerprint, fingerprint, analysisFingerprint, "", mods, dependencyIssues, registryEntries, recipes, tags, resources, loot, worldgen, "", List.of());
    }

    /**
     * Like the overload above but also accepts a legacy pack fingerprint; the environment
     * fingerprint still comes from fingerprint.
     */
    public ModpackSnapshot(
            String createdAt,
            String minecraftVersion,
            String loader,
            String loaderVersion,
            String javaVersion,
            String fingerprint,
            String packFingerprint,
            String analysisFingerprint,
            String legacyPackFingerprint,
            List<ModInfo> mods,
            List<DependencyIssue> dependencyIssues,
            List<RegistryEntry> registryEntries,
            List<RecipeInfo> recipes,
            List<TagInfo> tags,
            List<ResourceInfo> resources,
            List<LootInfo> loot,
            List<WorldgenInfo> worldgen
    ) {
        this(createdAt, minecraftVersion, loader, loaderVersion, javaVersion, fingerprint, packFingerprint, fingerprint, analysisFingerprint, legacyPackFingerprint, mods, dependencyIssues, registryEntries, recipes, tags, resources, loot, worldgen, "", List.of());
    }

    /**
     * Accepts every fingerprint explicitly; only the world identity and scan warnings are
     * defaulted.
     */
    public ModpackSnapshot(
            String createdAt,
            String minecraftVersion,
            String loader,
            String loaderVersion,
            String javaVersion,
            String fingerprint,
            String packFingerprint,
            String environmentFingerprint,
            String analysisFingerprint,
            String legacyPackFingerprint,
            List<ModInfo> mods,
            List<DependencyIssue> dependencyIssues,
            List<RegistryEntry> registryEntries,
            List<RecipeInfo> recipes,
            List<TagInfo> tags,
            List<ResourceInfo> resources,
            List<LootInfo> loot,
            List<WorldgenInfo> worldgen
    ) {
        this(createdAt, minecraftVersion, loader, loaderVersion, javaVersion, fingerprint, packFingerprint, environmentFingerprint, analysisFingerprint, legacyPackFingerprint, mods, dependencyIssues, registryEntries, recipes, tags, resources, loot, worldgen, "", List.of());
    }

    /**
     * The pack, environment and analysis fingerprints fall back to fingerprint when null or blank;
     * for example packFingerprint "  " with fingerprint "abc" becomes "abc". Fingerprint itself is
     * not checked, so if it is null the fallbacks are null as well.
     */
    public ModpackSnapshot {
        packFingerprint = packFingerprint != null && !packFingerprint.isBlank() ? packFingerprint : fingerprint;
        environmentFingerprint = environmentFingerprint != null && !environmentFingerprint.isBlank() ? environmentFingerprint : fingerprint;
        analysisFingerprint = analysisFingerprint != null && !analysisFingerprint.isBlank() ? analysisFingerprint : fingerprint;
        // Unlike the three fingerprints above, the legacy value never borrows fingerprint; absent
        // means "".
        legacyPackFingerprint = legacyPackFingerprint == null ? "" : legacyPackFingerprint;
        worldIdentity = worldIdentity == null ? "" : worldIdentity;
        // List.copyOf makes each list unmodifiable and detached from later changes to the caller's
        // list, and it throws NullPointerException if any element is null.
        scanWarnings = scanWarnings == null ? List.of() : List.copyOf(scanWarnings);
        mods = mods == null ? List.of() : List.copyOf(mods);
        dependencyIssues = dependencyIssues == null ? List.of() : List.copyOf(dependencyIssues);
        registryEntries = registryEntries == null ? List.of() : List.copyOf(registryEntries);
        recipes = recipes == null ? List.of() : List.copyOf(recipes);
        tags = tags == null ? List.of() : List.copyOf(tags);
        resources = resources == null ? List.of() : List.copyOf(resources);
        loot = loot == null ? List.of() : List.copyOf(loot);
        worldgen = worldgen == null ? List.of() : List.copyOf(worldgen);
    }
}
