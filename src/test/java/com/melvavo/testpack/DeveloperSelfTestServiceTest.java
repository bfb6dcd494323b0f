/*
 * Runs the developer self test on its fixture and checks the outcome: which diagnostic categories
 * appear, whether it passed, and the report lines it prints. Each test gets a config backend whose
 * file sits under its own temp game directory, then changes config values before calling run().
 */
package com.melvavo.testpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvavo.config.MelvaVoConfig;
import com.melvavo.testsupport.TestConfig;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeveloperSelfTestServiceTest {
    private static final List<String> EXPECTED =
            List.of("dependency", "recipe", "material", "tag", "resource", "loot", "worldgen", "orphan");

    @TempDir
    Path game;

    @BeforeEach
    void installConfig() {
        // Points the config folder at game/config, so no config file is shared between tests.
        TestConfig.install(game);
    }

    @Test
    void fixturePassesWithTheUsersAnalyzersSwitchedOff() {
        // These five settings turn off or tighten the user-facing analyzers, yet the test expects
        // a pass with all eight expected categories. The self test's result must therefore not
        // depend on them.
        MelvaVoConfig.ANALYZE_ORPHANS.set(false);
        MelvaVoConfig.ANALYZE_TAGS.set(false);
        MelvaVoConfig.TAG_REPORT_EMPTY.set(false);
        MelvaVoConfig.LOOT_REPORT_EMPTY_TABLES.set(false);
        MelvaVoConfig.MIN_DIAGNOSTIC_CONFIDENCE.set(1.0D);

        DeveloperSelfTestResult result = new DeveloperSelfTestService().run();

        assertTrue(result.passed(), String.join("\n", result.lines()));
        assertEquals(List.of(), result.missingExpectedCategories());
        assertTrue(result.categories().keySet().containsAll(EXPECTED), result.categories().toString());
        // The total diagnostic count must equal the sum of the per-category counts, so every
        // diagnostic is counted in the map. For example, eight categories of 3 each give 24.
        assertEquals(result.diagnostics(), result.categories().values().stream().mapToInt(Integer::intValue).sum());
        String text = String.join("\n", result.lines());
        assertTrue(result.lines().get(0).endsWith("PASS"), text);
        for (String category : EXPECTED) {
            // Each category gets its own report line, indented two spaces and written as "  name:
            // ".
            assertTrue(text.contains("  " + category + ": "), text);
        }
        assertTrue(text.contains("Duplicate diagnostic IDs kept apart: yes"), text);
    }

    @Test
    void aMissingCategoryFailsTheSelfTestAndIsNamed() {
        // The material weights are the one config input the analyzers offer no constructor flag for.
        MelvaVoConfig.MATERIAL_MIN_CONFIDENCE.set(1.0D);

        DeveloperSelfTestResult result = new DeveloperSelfTestService().run();

        assertFalse(result.passed());
        // Raising the material threshold to 1.0 leaves only that category missing. The header then
        // ends in FAIL, and a separate line names the category.
        assertEquals(List.of("material"), result.missingExpectedCategories());
        assertTrue(result.lines().get(0).endsWith("FAIL"), String.join("\n", result.lines()));
        assertTrue(result.lines().contains("Missing expected categories: material"), String.join("\n", result.lines()));
    }
}
