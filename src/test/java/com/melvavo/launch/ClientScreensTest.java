/*
 * Runs the client through TestGame and works the screens by keys, typed text and clicks on labels
 * or coordinates, then checks the drawn frame text and the files written under the game folder.
 * Each test first writes test mods into the folder, then opens the Overview with F8 and runs a
 * scan. From there it covers reports, filtered findings, search and inspectors, the fix flow from
 * settings to rollback and pack comparison, runtime logs, help, developer tools and the Server API
 * screen. Several steps wait for a frame text, since scans, reloads and server answers finish
 * later.
 */
package com.melvavo.launch;

import static com.melvavo.testsupport.TestGame.awaitFrame;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvavo.testsupport.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.Session;

/**
 * The screens through the launcher's client: F8 opens the Overview, and the screens' own buttons
 * (clicked by label, as a player does) reach and run every screen; the checks read the frame's text and the files.
 */
class ClientScreensTest {
    /**
     * Both mods in the fix test write this same path, so their copies compete as resource
     * overrides.
     */
    private static final String SHARED = "data/minecraft/advancement/story/shared.json";

    @TempDir
    Path game;

    /**
     * Shows the whole output on failure, so a changed screen text is easy to spot.
     */
    private static void contains(String output, String text) {
        assertTrue(output.contains(text), () -> "Expected \"" + text + "\" in:\n" + output);
    }

    /** Clicks and returns the frame drawn after the click. */
    private static String click(Session session, String label) {
        String output = session.run("click " + label);
        // Fails at once when the label is not on the screen, rather than later on a frame check.
        assertFalse(output.contains("Nothing on the screen reads"), output);
        return session.frameText();
    }

    /**
     * Returns only after the frame shows Scan COMPLETE; the caller closes the session.
     */
    private static Session scanned(Path game) {
        Session session = TestGame.start(game);
        contains(session.run("key F8"), "[screen] MelvaVo / Overview");
        contains(session.frameText(), "No scan data");
        session.run("click Scan");
        awaitFrame(session, "Scan COMPLETE");
        return session;
    }

    @Test
    void overviewReportDiagnosticsWhySearchInspectorsGraphAndSimulation() throws Exception {
        // alpha declares a dependency on missinglib, which is not installed, so the scan reports a
        // missing required dependency.
        Path alpha = TestGame.mod(game, "alpha", "1.0.0", "missinglib", "*");
        TestGame.items(alpha, "alpha", "cog");
        TestGame.squareRecipe(alpha, "alpha:cog_block", "alpha:cog", "alpha:cog");
        try (Session session = scanned(game)) {
            contains(session.output(), "Key binding: Open MelvaVo = F8 (MelvaVo)");
            session.run("click Report");
            contains(awaitFrame(session, "Report generated"), "Current findings");
            try (Stream<Path> reports = Files.list(game.resolve("melvavo/reports"))) {
                assertTrue(reports.anyMatch(file -> file.toString().endsWith(".html")));
            }
            contains(click(session, "Findings"), "Missing required dependency");
            session.run("type missing"); // into the focused search box
            // Typing missing narrows the list to one finding.
            contains(session.frameText(), "1 visible / ");
            contains(click(session, "S: All"), "0 visible / "); // Signal CRITICAL
            contains(click(session, "S: CRIT"), "1 visible / "); // Signal ERROR
            contains(click(session, "Missing required"), "WHY: dependency:missing_required:alpha:missinglib");
            // Three escapes step back from the WHY view to the Overview.
            session.run("key ESCAPE");
            session.run("key ESCAPE");
            contains(session.run("key ESCAPE"), "[screen] MelvaVo / Overview");

            contains(click(session, "Mods"), "Mods · ");
            // Clicks at 200, 46 so the typed query lands in the search field.
            session.run("click 200 46");
            session.run("type mod:alpha");
            awaitFrame(session, "[MOD]  alpha");
            contains(click(session, "Open"), "alpha · Overview");
            contains(click(session, "Dependencies"), "missinglib");
            // Text is collected from the first page and three more, so each expected line may be
            // on any of the four.
            StringBuilder pages = new StringBuilder(click(session, "Content")); // a tab longer than one page
            for (int page = 0; page < 3; page++) {
                pages.append(click(session, "Next >"));
            }
            for (String line : new String[] {"Owned / indexed content", "Registry entries: ", "Recipes: 1", "Tags: ",
                    "Resources: ", "Loot tables: 0", "Worldgen: 0", "Indexed graph objects: ", "Sample indexed objects"}) {
                contains(pages.toString(), line);
            }
            session.run("key ESCAPE");
            session.run("click All");
            session.run("click 200 46");
            // Erases mod:alpha one key at a time before the item query.
            for (int i = 0; i < "mod:alpha".length(); i++) {
                session.run("key BACKSPACE");
            }
            session.run("type item:alpha:cog");
            awaitFrame(session, "[ITEM]  alpha:cog");
            contains(click(session, "Open"), "item:alpha:cog · Overview");
            // The relation may be on the first or the second page of the tab, so both frames are
            // searched.
            contains(click(session, "Relations") + click(session, "Next >"), "ADDS <- mod:alpha");
            session.run("key ESCAPE");
            contains(click(session, "Graph"), "Relationships");
            session.run("key ESCAPE");
            contains(click(session, "Sim"), "Simulation");
            awaitFrame(session, "Estimated impact");
        }
    }

    @Test
    void settingsFixesPreviewStageApplyHistoryRollbackChangesAndPackDiff() throws Exception {
        // Each mod ships its own copy of the same file, which gives the competing override that
        // the Fixes screen offers.
        TestGame.write(TestGame.mod(game, "alpha", "1.0.0"), SHARED, "{\"criteria\": {\"alpha\": {}}}");
        TestGame.write(TestGame.mod(game, "beta", "1.0.0"), SHARED, "{\"criteria\": {\"beta\": {}}}");
        Path generated = game.resolve("melvavo/generated/active/server_data/" + SHARED);
        try (Session session = scanned(game)) {
            click(session, "Settings");
            click(session, "Fixes");
            // Two pages on, the Fixes settings show SAFE Apply; clicking OFF switches it, and
            // saving writes true to common.json.
            click(session, "Next >");
            contains(click(session, "Next >"), "SAFE Apply");
            click(session, "OFF");
            contains(click(session, "Save"), "Saved · SAFE Apply is enabled");
            contains(Files.readString(game.resolve("config/melvavo/common.json")), "\"FIX_APPLY_ENABLED\": true");
            session.run("key ESCAPE");

            click(session, "Fixes");
            awaitFrame(session, "Competing resource overrides");
            contains(click(session, "Competing"), "[SAFE] Pin selected data provider");
            click(session, "Validate");
            awaitFrame(session, "Validated SAFE");
            click(session, "Stage");
            awaitFrame(session, "Staged inactive plan");
            // Staging leaves files under generated/staging; the active generated file is checked
            // only after Apply.
            assertTrue(Files.isDirectory(game.resolve("melvavo/generated/staging")));
            click(session, "Apply SAFE");
            awaitFrame(session, "reload confirmation pending");
            assertTrue(Files.isRegularFile(generated));
            Path history = game.resolve("melvavo/history/fix-history.json");
            // Polls up to 200 times, then moves on; the later History check fails if APPLIED never
            // appeared.
            for (int i = 0; i < 200 && !Files.readString(history).contains("\"APPLIED\""); i++) {
                session.run("wait 2"); // the server's data reload confirms the apply
            }
            click(session, "Rescan");
            awaitFrame(session, "Fresh Scan COMPLETE");

            contains(click(session, "History"), "Applied · SAFE");
            click(session, "Rollback");
            awaitFrame(session, "Rollback reload finished");
            // After the rollback reload the generated file is gone, and a rescan then verifies the
            // rollback.
            assertFalse(Files.exists(generated));
            click(session, "Rescan");
            awaitFrame(session, "ROLLBACK VERIFIED");
            session.run("key ESCAPE");
            contains(click(session, "History"), "Rolled back · SAFE");
            session.run("key ESCAPE");
            session.run("key ESCAPE");
            contains(session.run("key ESCAPE"), "[screen] MelvaVo / Overview");
            // The Changes screen lists the rolled-back fix, and the comparison since baseline
            // counts one removed entry.
            contains(click(session, "Changes"), "> Rolled back · Pin selected");
            contains(click(session, "Compare pack"), "Comparison: saved");
            contains(click(session, "Since baseline"), "Removed 1");
        }
    }

    @Test
    void runtimeHelpDeveloperAndServerApiAnswersThroughThePayloadCodecs() throws Exception {
        TestGame.items(TestGame.mod(game, "alpha", "1.0.0"), "alpha", "cog");
        // One ERROR line in latest.log gives one grouped and one raw runtime entry; the WARN line
        // appended below raises both to two after Refresh.
        TestGame.write(game, "logs/latest.log", "[09:14:12] [Server thread/ERROR] [alpha]: Failed to load recipe alpha:x\n");
        // Developer mode is turned on so that the Developer screen can inspect, list rules and run
        // the self test.
        TestGame.config(game, "{\"DEVELOPER_MODE_ENABLED\": true}");
        try (Session session = scanned(game)) {
            contains(click(session, "Runtime"), "1 grouped / 1 raw");
            Files.writeString(game.resolve("logs/latest.log"), "[09:14:13] [Render thread/WARN] [alpha]: Missing texture"
                    + " alpha:item/cog\n", StandardOpenOption.APPEND);
            click(session, "Refresh");
            awaitFrame(session, "2 grouped / 2 raw");
            session.run("key ESCAPE");
            contains(click(session, "Help"), "Start here");
            contains(click(session, "Topic >"), "Controls and shortcuts");
            session.run("key ESCAPE");
            click(session, "Settings");
            click(session, "Developer");
            session.run("type alpha");
            contains(click(session, "Inspect"), "MOD alpha / alpha");
            contains(click(session, "Rules"), "Rules: 0 from 0 file(s); warnings 0");
            contains(click(session, "Self Test"), "Synthetic testpack: PASS");
            session.run("key ESCAPE");
            session.run("key ESCAPE");

            // The Server API screen sends OVERVIEW when it opens, then SEARCH; each answer comes back through the codecs.
            click(session, "Server API");
            awaitFrame(session, "overview / ok / server page 0 · access OPERATOR · MelvaVo 1.0.0");
            session.run("click 200 46");
            session.run("type cog");
            click(session, "Search");
            String frame = awaitFrame(session, "search / ok / server page 0");
            // Scrolls up to 400 steps and reads a fresh frame only every fifth step. With 7 lines
            // shown and 5 scrolled between reads, consecutive frames overlap, so the item line
            // cannot scroll past unseen.
            for (int lines = 0; lines < 400 && !frame.contains("\"id\": \"item:alpha:cog\""); lines++) {
                session.run("scroll 200 150 -1"); // the answer's lines, one per wheel step; 7 are shown at a time
                frame = lines % 5 == 4 ? session.frameText() : frame;
            }
            contains(frame, "\"id\": \"item:alpha:cog\"");
        }
    }
}
