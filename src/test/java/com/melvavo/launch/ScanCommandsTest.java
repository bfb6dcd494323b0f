/*
 * Runs one game directory through two launcher sessions and checks the text each Melvavo command
 * prints. The first session scans a setup built with a known missing dependency, a dependent mod,
 * a duplicate-looking recipe and one warning log line, then queries and reports on that scan. The
 * second session starts after a mod is added and checks that the saved baseline is compared
 * against the new scan. Both sessions share the same temporary directory, so the order of the two
 * blocks matters.
 */
package com.melvavo.launch;

import static com.melvavo.testsupport.TestGame.find;
import static com.melvavo.testsupport.TestGame.runUntil;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvavo.testsupport.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.Session;

/**
 * Scan commands through the launcher: scan, status, why, simulate, runtime, profiler,
 * reports, diff and version impact across a restart, rules, integrations and the developer commands.
 */
class ScanCommandsTest {
    /**
     * JUnit supplies a fresh directory for each test; it is the game root for both sessions, so
     * files written in the first session are still there for the second.
     */
    @TempDir
    Path game;

    /**
     * The failure message is built by a supplier, so the full output is only concatenated when the
     * check fails.
     */
    private static void contains(String output, String text) {
        assertTrue(output.contains(text), () -> "Expected \"" + text + "\" in:\n" + output);
    }

    @Test
    void scanAndTheCommandsThatReadIt() throws Exception {
        // Declaring a dependency on "ghost", which no mod provides, is what produces the
        // missing_required diagnostic checked below.
        Path alpha = TestGame.mod(game, "alpha", "1.0.0", "ghost", "*");
        TestGame.items(alpha, "alpha", "plate", "gear");
        TestGame.squareRecipe(alpha, "alpha:gear", "alpha:plate", "alpha:gear");
        // Because beta requires alpha, removing alpha is expected to report one required
        // dependent.
        Path beta = TestGame.mod(game, "beta", "1.0.0", "alpha", ">=1.0.0");
        // This recipe is given the same plate and gear arguments as alpha's, which the JSON report
        // is expected to flag as a potential duplicate.
        TestGame.squareRecipe(beta, "beta:gear_copy", "alpha:plate", "alpha:gear");
        // This single warning line is the one log event counted by the runtime refresh.
        TestGame.write(game, "logs/latest.log", "[10:00:00] [Server thread/WARN] [beta]: beta could not find its config\n");
        // The developer commands at the end of the session need this setting.
        TestGame.config(game, "{\"DEVELOPER_MODE_ENABLED\": true}");

        try (Session session = TestGame.start(game)) {
            contains(session.run("/melvavo status"), "No scan data yet");
            // Scan, runtime refresh and the reports go through runUntil with the text that marks
            // them finished.
            String scan = runUntil(session, "/melvavo scan", "Scan COMPLETE");
            contains(scan, "2 recipes");
            contains(scan, "Version History baseline created");
            contains(session.run("/melvavo status"), "Recipes / Tags / Resources: 2 / 0 /");

            String why = session.run("/melvavo why dependency:missing_required:alpha:ghost");
            contains(why, "WHY: dependency:missing_required:alpha:ghost");
            contains(session.run("/melvavo why alpha"), "DEPENDS_ON -> mod:ghost");
            String simulation = session.run("/melvavo simulate remove alpha");
            contains(simulation, "Required dependents: 1");

            contains(runUntil(session, "/melvavo runtime refresh", "Runtime analysis refreshed"), "1 log event(s)");
            contains(session.run("/melvavo runtime status"), "Runtime: 1 event(s)");
            contains(session.run("/melvavo profiler status"), "Profiler: ");

            String json = runUntil(session, "/melvavo report json", "JSON report written");
            // The lookbehind pulls out only the file path that follows "Full path: ".
            String report = Files.readString(Path.of(find(json, "(?<=Full path: ).*\\.json")));
            contains(report, "dependency:missing_required:alpha:ghost");
            contains(report, "recipe:potential_duplicate:");
            String html = runUntil(session, "/melvavo report html", "HTML report written");
            assertTrue(Files.readString(Path.of(find(html, "(?<=Full path: ).*\\.html"))).contains("alpha"));

            contains(session.run("/melvavo diff"), "Changes baseline was established");
            // Version impact needs an earlier completed scan, which a first scan cannot have.
            contains(session.run("/melvavo version-impact"), "no previous completed Scan yet");
            contains(session.run("/melvavo integrations"), "Create: inactive");

            contains(session.run("/melvavo rules"), "Custom Rules: enabled, files=0, rules=0");
            // The rule file is written while the session runs, so the new count only appears after
            // reload.
            TestGame.write(game, "config/melvavo/custom-rules/quiet.rules", "disable recipe:potential_duplicate:*\n");
            contains(session.run("/melvavo rules reload"), "Custom Rules reloaded: files=1, rules=1");

            contains(session.run("/melvavo developer status"), "Developer Mode: enabled");
            contains(session.run("/melvavo developer object alpha:gear"), "alpha:gear");
            contains(session.run("/melvavo developer diagnostic dependency:missing_required:alpha:ghost"), "DIAGNOSTIC");
            String selftest = session.run("/melvavo developer selftest");
            contains(selftest, "PASS");
        }

        // A new mod and a restart: the version history of the world is restored, the next scan compares with it.
        Path gamma = TestGame.mod(game, "gamma", "1.0.0");
        TestGame.items(gamma, "gamma", "bolt");
        // gamma also overrides alpha's gear recipe: the gear stays alpha's item, so recipes making it do not break.
        TestGame.squareRecipe(gamma, "alpha:gear", "gamma:bolt", "alpha:gear");
        try (Session session = TestGame.start(game)) {
            // Before any new scan, the diff already finds the baseline from the first session.
            contains(session.run("/melvavo diff"), "Changes since baseline");
            runUntil(session, "/melvavo scan", "Scan COMPLETE");
            String diff = session.run("/melvavo diff");
            contains(diff, "ADDED [mods] gamma");
            String impact = session.run("/melvavo version-impact");
            // Gamma is the only mod added since the baseline, so exactly one changed mod is
            // expected.
            contains(impact, "Version impact: changed mods 1");
            contains(session.run("/melvavo simulate remove gamma"), "External references: 0");
        }
    }
}
