/*
 * Runs a smoke test of the analysis pipeline against an in-memory modpack that is built with
 * planted defects. The snapshot from fixtureSnapshot() first feeds KnowledgeGraphBuilder, and then
 * the same snapshot and graph go to each of the eight analyzers in turn. Their diagnostics are
 * pooled in one DiagnosticStore, counted per category and checked against EXPECTED_CATEGORIES. A
 * separate store of two same-id diagnostics checks that the store keeps them apart. Both checks
 * must hold for a pass, and the counts and verdicts become report lines in a
 * DeveloperSelfTestResult.
 */
package com.melvavo.testpack;

import com.melvavo.analyzer.Analyzer;
import com.melvavo.analyzer.dependencies.DependencyAnalyzer;
import com.melvavo.analyzer.loot.LootAnalyzer;
import com.melvavo.analyzer.materials.DuplicateMaterialAnalyzer;
import com.melvavo.analyzer.orphans.OrphanAnalyzer;
import com.melvavo.analyzer.recipes.RecipeAnalyzer;
import com.melvavo.analyzer.resources.ResourceAnalyzer;
import com.melvavo.analyzer.tags.TagAnalyzer;
import com.melvavo.analyzer.worldgen.WorldgenAnalyzer;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Confidence;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticSeverity;
import com.melvavo.diagnostics.DiagnosticStore;
import com.melvavo.graph.Graph;
import com.melvavo.graph.GraphBuildLimits;
import com.melvavo.graph.KnowledgeGraphBuilder;
import com.melvavo.model.dependency.DependencyIssue;
import com.melvavo.model.dependency.DependencyIssueType;
import com.melvavo.model.loot.LootInfo;
import com.melvavo.model.mod.ModInfo;
import com.melvavo.model.recipe.RecipeInfo;
import com.melvavo.model.recipe.RecipeIngredientInfo;
import com.melvavo.model.registry.RegistryEntry;
import com.melvavo.model.resource.ResourceInfo;
import com.melvavo.model.tag.TagInfo;
import com.melvavo.model.worldgen.WorldgenInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Has no fields that change, and every run builds its own snapshot, graph and analyzers, so
 * repeated calls start from the same inputs.
 */
public final class DeveloperSelfTestService {
    // One category per deliberate defect in fixtureSnapshot().
    private static final List<String> EXPECTED_CATEGORIES = List.of(
            "dependency", "recipe", "material", "tag", "resource", "loot", "worldgen", "orphan"
    );
    /**
     * Both synthetic diagnostics in the store check share this id, so the check can tell whether
     * the store renames, keeps or drops the second one.
     */
    private static final String DUPLICATE_ID = "self-test:duplicate-id";

    /**
     * Runs the static analyzers on the synthetic testpack and checks that every expected category is reported.
     *
     * <p>Every analyzer runs with its report switches fixed here, without the minimum diagnostic confidence and
     * with the default graph limits, so the result does not depend on what the user has turned off in config.
     * Only the material weights are still read from config by {@link DuplicateMaterialAnalyzer}.</p>
     */
    public DeveloperSelfTestResult run() {
        // The fixture is rebuilt on each call rather than cached, so no state from earlier
        // analyzers carries over into this run.
        ModpackSnapshot snapshot = fixtureSnapshot();
        // The graph is built once and shared by every analyzer below, so all of them see the same
        // nodes and edges for this snapshot.
        Graph graph = new KnowledgeGraphBuilder().build(snapshot, GraphBuildLimits.defaults());
        // Diagnostics are appended in this list order, so the order of this list sets the order of
        // the pooled list that is passed to the store.
        List<Analyzer> analyzers = List.of(
                new DependencyAnalyzer(),
                new RecipeAnalyzer(),
                new DuplicateMaterialAnalyzer(),
                new TagAnalyzer(true, true),
                new ResourceAnalyzer(false, false, true),
                new LootAnalyzer(false, true),
                new WorldgenAnalyzer(),
                new OrphanAnalyzer()
        );
        List<Diagnostic> found = new ArrayList<>();
        for (Analyzer analyzer : analyzers) {
            found.addAll(analyzer.analyze(snapshot, graph));
        }
        // Counting and the final total use the store's view, not the raw list, so anything the
        // store does to the entries is reflected in the report.
        DiagnosticStore diagnostics = new DiagnosticStore(found);

        // The TreeMap keeps category names sorted, so the per-category report lines come out
        // alphabetically. For example, three diagnostics with category "recipe" end up as the
        // entry recipe=3.
        Map<String, Integer> categories = new TreeMap<>();
        for (Diagnostic diagnostic : diagnostics.all()) {
            categories.merge(diagnostic.category(), 1, Integer::sum);
        }
        // The filter keeps the order of EXPECTED_CATEGORIES, so missing categories are listed in
        // the declared order rather than alphabetically.
        List<String> missing = EXPECTED_CATEGORIES.stream()
                .filter(category -> !categories.containsKey(category))
                .toList();

        // Two diagnostics with one id must both survive under distinct ids.
        DiagnosticStore duplicates = new DiagnosticStore(List.of(
                selfTestDiagnostic(DUPLICATE_ID),
                selfTestDiagnostic(DUPLICATE_ID)
        ));
        List<String> duplicateIds = duplicates.all().stream().map(Diagnostic::id).toList();
        // Both conditions are needed. If the store dropped one entry, size would be 1. If it kept
        // both under the shared id, the distinct count would be 1. Either way the check is false.
        boolean idsKeptApart = duplicateIds.size() == 2 && duplicateIds.stream().distinct().count() == 2;

        // A run fails if any expected category is absent or the id check fails. Extra categories
        // beyond the expected eight do not affect the verdict.
        boolean passed = missing.isEmpty() && idsKeptApart;
        List<String> lines = new ArrayList<>();
        lines.add("Synthetic testpack self-test: " + (passed ? "PASS" : "FAIL"));
        lines.add("Diagnostics: " + diagnostics.size() + " in " + categories.size() + " categories");
        categories.forEach((category, count) -> lines.add("  " + category + ": " + count));
        lines.add("Missing expected categories: " + (missing.isEmpty() ? "none" : String.join(", ", missing)));
        lines.add("Duplicate diagnostic IDs kept apart: " + (idsKeptApart ? "yes" : "no")
                + " (" + String.join(", ", duplicateIds) + ")");
        return new DeveloperSelfTestResult(passed, diagnostics.size(), categories, missing, lines);
    }

    /**
     * Fills the first two constructor arguments with the same id and uses a fixed "self-test"
     * category with INFO severity and confidence 1.0. These diagnostics go only into the separate
     * duplicates store, so "self-test" never shows up in the category counts.
     */
    private static Diagnostic selfTestDiagnostic(String id) {
        return new Diagnostic(
                id,
                id,
                "self-test",
                DiagnosticSeverity.INFO,
                List.of(),
                List.of(),
                "",
                List.of(),
                Confidence.of(1.0D),
                List.of()
        );
    }

    // Synthetic modpack data with deliberate duplicates, conflicts and gaps for the self-test checks.
    private static ModpackSnapshot fixtureSnapshot() {
        // Only these two mod ids are declared, so "melvavo_missing" referenced below has no
        // matching mod.
        var mods = List.of(
                new ModInfo(
                        "melvavo_alpha",
                        "MelvaVo Alpha",
                        "1.0.0",
                        "Synthetic fixture A",
                        "SampleAuthor",
                        "melvavo-alpha.jar",
                        List.of()
                ),
                new ModInfo(
                        "melvavo_beta",
                        "MelvaVo Beta",
                        "2.0.0",
                        "Synthetic fixture B",
                        "SampleAuthor",
                        "melvavo-beta.jar",
                        List.of()
                )
        );
        // Records that melvavo_alpha requires melvavo_missing in range [1.0,), which is a
        // requirement that none of the declared mods can satisfy.
        var dependencyIssues = List.of(new DependencyIssue(
                DependencyIssueType.MISSING_REQUIRED,
                "melvavo_alpha",
                "melvavo_missing",
                "[1.0,)",
                "Synthetic missing dependency fixture.",
                List.of("melvavo_alpha", "melvavo_missing")
        ));
        // Registers copper_ingot under both mod namespaces as a same-named pair. The
        // unused_fixture item is not used as an ingredient, output or tag entry anywhere in this
        // snapshot.
        var registry = List.of(
                new RegistryEntry("minecraft:item", "melvavo_alpha:copper_ingot", "melvavo_alpha"),
                new RegistryEntry("minecraft:item", "melvavo_beta:copper_ingot", "melvavo_beta"),
                new RegistryEntry("minecraft:item", "melvavo_alpha:unused_fixture", "melvavo_alpha")
        );
        // One shared ingredient instance is used in both duplicate recipes, so their inputs are
        // identical by construction.
        var iron = new RecipeIngredientInfo(0, List.of("minecraft:iron_ingot"), false, false, false);
        // duplicate_a and duplicate_b come from different mods but have the same type, input and
        // output stick. The two copper_role recipes each turn their own mod's copper ingot into
        // the same iron nugget.
        var recipes = List.of(
                new RecipeInfo(
                        "melvavo_alpha:duplicate_a",
                        "minecraft:crafting_shapeless",
                        "minecraft:crafting_shapeless",
                        "melvavo_alpha",
                        List.of(iron),
                        "minecraft:stick",
                        1,
                        false,
                        false,
                        false,
                        0,
                        0,
                        List.of()
                ),
                new RecipeInfo(
                        "melvavo_beta:duplicate_b",
                        "minecraft:crafting_shapeless",
                        "minecraft:crafting_shapeless",
                        "melvavo_beta",
                        List.of(iron),
                        "minecraft:stick",
                        1,
                        false,
                        false,
                        false,
                        0,
                        0,
                        List.of()
                ),
                new RecipeInfo(
                        "melvavo_alpha:copper_role",
                        "minecraft:crafting_shapeless",
                        "minecraft:crafting_shapeless",
                        "melvavo_alpha",
                        List.of(new RecipeIngredientInfo(0, List.of("melvavo_alpha:copper_ingot"), false, false, false)),
                        "minecraft:iron_nugget",
                        1,
                        false,
                        false,
                        false,
                        0,
                        0,
                        List.of()
                ),
                new RecipeInfo(
                        "melvavo_beta:copper_role",
                        "minecraft:crafting_shapeless",
                        "minecraft:crafting_shapeless",
                        "melvavo_beta",
                        List.of(new RecipeIngredientInfo(0, List.of("melvavo_beta:copper_ingot"), false, false, false)),
                        "minecraft:iron_nugget",
                        1,
                        false,
                        false,
                        false,
                        0,
                        0,
                        List.of()
                )
        );
        // The common copper tag groups both mods' copper ingots together, while the second tag has
        // an empty entry list.
        var tags = List.of(
                new TagInfo(
                        "minecraft:item",
                        "c:ingots/copper",
                        "c",
                        List.of("melvavo_alpha:copper_ingot", "melvavo_beta:copper_ingot")
                ),
                new TagInfo("minecraft:item", "melvavo_alpha:empty_fixture", "melvavo_alpha", List.of())
        );
        // The first two rows claim the same namespace and path from two different jars with
        // different sizes and hashes. The third row differs from the others only in its final
        // flag, which is false.
        var resources = List.of(
                new ResourceInfo("data", "melvavo_shared", "recipe/override.json", "melvavo_alpha", "melvavo-alpha.jar", 32L, "aaa111", true, true),
                new ResourceInfo("data", "melvavo_shared", "recipe/override.json", "melvavo_beta", "melvavo-beta.jar", 36L, "bbb222", true, true),
                new ResourceInfo("data", "melvavo_alpha", "recipe/invalid.json", "melvavo_alpha", "melvavo-alpha.jar", 12L, "ccc333", true, false)
        );
        // A loot table whose count is 0 and whose list is empty.
        var loot = List.of(new LootInfo(
                "melvavo_alpha:empty",
                "melvavo_alpha",
                "other",
                "data/melvavo_alpha/loot_table/empty.json",
                0,
                List.of()
        ));
        // Two mods supply the same placed-feature id at the same data path, so one definition
        // collides with the other.
        var worldgen = List.of(
                new WorldgenInfo("worldgen/placed_feature", "melvavo_shared:copper_ore", "melvavo_alpha", "data/melvavo_shared/worldgen/placed_feature/copper_ore.json", List.of()),
                new WorldgenInfo("worldgen/placed_feature", "melvavo_shared:copper_ore", "melvavo_beta", "data/melvavo_shared/worldgen/placed_feature/copper_ore.json", List.of())
        );
        // The metadata strings are fixed labels for the synthetic pack. The fixture lists above
        // fill the content slots in the constructor order shown.
        return new ModpackSnapshot(
                "synthetic",
                "1.21.1",
                "NeoForge",
                "test",
                "21",
                "synthetic-testpack",
                mods,
                dependencyIssues,
                registry,
                recipes,
                tags,
                resources,
                loot,
                worldgen
        );
    }
}
