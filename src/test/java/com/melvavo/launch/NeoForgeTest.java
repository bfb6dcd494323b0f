/*
 * Runs the same kinds of checks as the Fabric tests with TestGame started under the neoforge
 * loader. It covers the boot files and the TOML config, a scan of mods with dependencies and
 * recipes, and the fix apply and rollback from FixCommandsTest. On the client it saves a setting
 * to common.toml, reads it back after a restart, and checks the Server API overview answer.
 */
package com.melvavo.launch;

import static com.melvavo.launch.FixCommandsTest.contains;
import static com.melvavo.testsupport.TestGame.awaitFrame;
import static com.melvavo.testsupport.TestGame.find;
import static com.melvavo.testsupport.TestGame.runUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvavo.testsupport.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.Session;

/**
 * The commands and screens under NeoForge: the @Mod classes started from neoforge.mods.toml, the TOML
 * config, the pack finders, a scan of mods described by their neoforge.mods.toml, a fix applied and rolled back
 * through the NeoForge data reload, and on the client (ClientInit) F8, the Settings screen saving to common.toml and
 * the Server API screen over the NeoForge payloads.
 */
class NeoForgeTest {
    /**
     * Both mods in the fix test ship this path, so their copies compete.
     */
    private static final String SHARED = "data/minecraft/advancement/story/shared.json";

    @TempDir
    Path game;

    @Test
    void bootsOnNeoForgeAndScansTheModsOfItsModsToml() throws Exception {
        // alpha needs ghost from version 1.0, which is absent, so the scan reports
        // dependency:missing_required:alpha:ghost; beta needs alpha 1.0.0 or later, which is
        // present.
        Path alpha = TestGame.neoForgeMod(game, "alpha", "1.0.0", "ghost", "[1.0,)");
        TestGame.items(alpha, "alpha", "plate", "gear");
        TestGame.squareRecipe(alpha, "alpha:gear", "alpha:plate", "alpha:gear");
        Path beta = TestGame.neoForgeMod(game, "beta", "1.0.0", "alpha", "[1.0.0,)");
        // beta's recipe takes the same inputs as alpha's, giving the two recipes the scan counts
        // and a potential duplicate in the JSON report.
        TestGame.squareRecipe(beta, "beta:gear_copy", "alpha:plate", "alpha:gear");
        // Saved so the end of the test can show that starting the game left the JVM working
        // directory unchanged.
        String workingDirectory = System.getProperty("user.dir");

        try (Session session = TestGame.start(game, "--loader", "neoforge")) {
            contains(session.run("/melvavo help"), "Your access: SINGLEPLAYER OWNER");
            // Boot: the TOML config, and both generated packs of the pack finders.
            assertTrue(Files.readString(game.resolve("config/melvavo/common.toml")).contains("applyEnabled = false"));
            assertTrue(Files.isRegularFile(game.resolve("melvavo/generated/active/server_data/pack.mcmeta")));
            assertTrue(Files.isRegularFile(game.resolve("melvavo/generated/active/client_resources/pack.mcmeta")));

            contains(runUntil(session, "/melvavo scan", "Scan COMPLETE"), "2 recipes");
            String status = session.run("/melvavo status");
            contains(status, "Loader: NeoForge 21.1");
            contains(status, "Recipes / Tags / Resources: 2 / 0 /");
            contains(session.run("/melvavo why dependency:missing_required:alpha:ghost"), "Missing required dependency");
            String json = runUntil(session, "/melvavo report json", "JSON report written");
            // Reads the report file at the path printed after Full path:.
            contains(Files.readString(Path.of(find(json, "(?<=Full path: ).*\\.json"))), "recipe:potential_duplicate:");
        }
        assertEquals(workingDirectory, System.getProperty("user.dir"));
    }

    @Test
    void fixAppliedAndRolledBackThroughTheNeoForgeReload() throws Exception {
        TestGame.write(TestGame.neoForgeMod(game, "alpha", "1.0.0"), SHARED, "{\"criteria\": {\"alpha\": {}}}");
        TestGame.write(TestGame.neoForgeMod(game, "beta", "1.0.0"), SHARED, "{\"criteria\": {\"beta\": {}}}");
        // SAFE Apply is turned on through the TOML config, since applyThenRollBack applies a fix.
        TestGame.write(game, "config/melvavo/common.toml", "[fixes]\napplyEnabled = true\n");
        Path generated = game.resolve("melvavo/generated/active/server_data/" + SHARED);

        try (Session session = TestGame.start(game, "--loader", "neoforge")) {
            // The generated pack comes in through the pack finder and the NeoForge reload.
            FixCommandsTest.applyThenRollBack(session, generated);
        }
    }

    @Test
    void settingsSavedToCommonTomlSurviveARestartAndTheServerApiAnswers() throws Exception {
        try (Session session = TestGame.start(game, "--loader", "neoforge")) {
            contains(session.output(), "Key binding: Open MelvaVo = F8 (MelvaVo)");
            contains(session.run("key F8"), "[screen] MelvaVo / Overview");
            // Settings, Fixes and two Next clicks reach the SAFE Apply switch, as on Fabric.
            for (String label : new String[] {"Settings", "Fixes", "Next", "Next"}) {
                session.run("click " + label);
            }
            contains(session.frameText(), "SAFE Apply\nOFF");
            session.run("click OFF");
            session.run("click Save");
            contains(awaitFrame(session, "Saved"), "SAFE Apply is enabled");
        }
        // Checked after the session closes, so the file holds what Save wrote.
        assertTrue(Files.readString(game.resolve("config/melvavo/common.toml")).contains("applyEnabled = true"));

        try (Session session = TestGame.start(game, "--loader", "neoforge")) {
            session.run("key F8");
            for (String label : new String[] {"Settings", "Fixes", "Next", "Next"}) {
                session.run("click " + label);
            }
            // The restart reads the saved value back, so the switch now shows ON.
            contains(session.frameText(), "SAFE Apply\nON");
            session.run("key ESCAPE");
            contains(session.run("click Server API"), "[screen] MelvaVo / Server API");
            // No scan has run in this session, so the overview answer has status no_snapshot but
            // still carries the schema version.
            contains(awaitFrame(session, "overview / no_snapshot / server page 0"), "\"schemaVersion\": \"diagnostics-54\"");
        }
    }
}
