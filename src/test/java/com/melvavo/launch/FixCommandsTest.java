package com.melvavo.launch;

import static com.melvavo.testsupport.TestGame.find;
import static com.melvavo.testsupport.TestGame.runUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvavo.testsupport.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.Session;

/**
 * Fix commands through the launcher, on two mods that ship the same data file: fix list, preview, validate,
 * resolve, stage, history, rollback, and a SAFE apply confirmed by a real data reload, then rolled back; and
 * an apply transaction torn before the next start, recovered by the first scan.
 */
class FixCommandsTest {
    private static final String SHARED = "data/minecraft/advancement/story/shared.json";

    @TempDir
    Path game;

    @BeforeEach
    void twoModsShipTheSameDataFile() throws Exception {
        TestGame.write(TestGame.mod(game, "alpha", "1.0.0"), SHARED, "{\"criteria\": {\"alpha\": {}}}");
        TestGame.write(TestGame.mod(game, "beta", "1.0.0"), SHARED, "{\"criteria\": {\"beta\": {}}}");
        // Apply starts disabled and is switched on in the config for every test here.
        TestGame.config(game, "{\"FIX_APPLY_ENABLED\": true}");
    }

    static void contains(String output, String text) {
        assertTrue(output.contains(text), () -> "Expected \"" + text + "\" in:\n" + output);
    }

    /** Reads the fix history until the entry has the status (an applied fix waits for its data reload). */
    static void awaitStatus(Session session, String historyId, String status) {
        String history = "";
        // Up to 30 rounds of "wait 5". Each history line reads "<id> [<STATUS>]".
        for (int attempt = 0; attempt < 30 && !history.contains(historyId + " [" + status + "]"); attempt++) {
            session.run("wait 5");
            history = runUntil(session, "/melvavo fix history", "Fix History");
        }
        contains(history, historyId + " [" + status + "]");
    }

    static int resourceCount(Session session) {
        // The third number on the Resources line of status.
        return Integer.parseInt(find(session.run("/melvavo status"), "(?<=Resources: \\d{1,9} / \\d{1,9} / )\\d+"));
    }

    static String overrideId(Session session) {
        runUntil(session, "/melvavo scan", "Scan COMPLETE");
        // The override diagnostic's id ends in lowercase hex digits.
        return find(runUntil(session, "/melvavo fix list", "Active Apply supported"), "resource:override:[0-9a-f]+");
    }

    @Test
    void previewValidateResolveStageThenRollBack() {
        try (Session session = TestGame.start(game)) {
            String id = overrideId(session);
            contains(session.run("/melvavo fix preview " + id), "Fix preview only - no files will be changed.");
            // The override plan does not validate until a provider is chosen.
            contains(session.run("/melvavo fix validate " + id), "this plan requires a concrete choice first");
            String resolved = session.run("/melvavo fix resolve " + id + " alpha");
            contains(resolved, "Resolved plan: [SAFE] Pin selected data provider");
            contains(session.run("/melvavo fix validate " + id + " alpha"), "valid for Stage and Active Apply");

            String staged = session.run("/melvavo fix stage " + id + " alpha");
            contains(staged, "Inactive staging complete");
            String historyId = find(staged, "(?<=History ID: )\\S+");
            // Staging writes only inactive data, so STAGED needs no reload.
            awaitStatus(session, historyId, "STAGED");
            contains(session.run("/melvavo fix rollback " + historyId), "Rollback complete and hash-verified");
            awaitStatus(session, historyId, "ROLLED_BACK");
        }
    }

    @Test
    void safeApplyGoesThroughAReloadAndRollsBack() throws Exception {
        Path generated = game.resolve("melvavo/generated/active/server_data/" + SHARED);
        try (Session session = TestGame.start(game)) {
            applyThenRollBack(session, generated);
        }
    }

    /** Applies alpha's copy of the shared file as a SAFE fix, through a data reload, then rolls it back. */
    static void applyThenRollBack(Session session, Path generated) throws Exception {
        String id = overrideId(session);
        // The count before the apply, to compare with the count after the reload.
        int resources = resourceCount(session);
        String applied = session.run("/melvavo fix apply " + id + " alpha");
        contains(applied, "reload confirmation pending");
        String historyId = find(applied, "(?<=pending: )\\S+");
        // The file is written at once, before the reload confirms the apply.
        assertEquals("{\"criteria\": {\"alpha\": {}}}", Files.readString(generated));
        awaitStatus(session, historyId, "APPLIED");
        // The reload put the generated pack on the live stack: a new scan sees one more resource.
        runUntil(session, "/melvavo scan", "Scan COMPLETE");
        assertEquals(resources + 1, resourceCount(session));

        // Rolling back an applied fix also waits for a reload before the entry becomes
        // ROLLED_BACK.
        contains(session.run("/melvavo fix rollback " + historyId), "reload confirmation is pending");
        awaitStatus(session, historyId, "ROLLED_BACK");
        assertFalse(Files.exists(generated));
        runUntil(session, "/melvavo scan", "Scan COMPLETE");
        // After the rollback and a rescan, the count is back to where it started.
        assertEquals(resources, resourceCount(session));
    }

    @Test
    void tornApplyTransactionIsRestoredByTheFirstScan() throws Exception {
        Path generated = game.resolve("melvavo/generated/active/server_data/" + SHARED);
        String historyId;
        try (Session session = TestGame.start(game)) {
            String applied = session.run("/melvavo fix apply " + overrideId(session) + " alpha");
            historyId = find(applied, "(?<=pending: )\\S+");
            // Waits for APPLIED before closing, so the torn transaction below is the only open
            // state.
            awaitStatus(session, historyId, "APPLIED");
        }
        // The game stopped in the middle of writing the generated data, with the transaction still open.
        TestGame.write(game, "melvavo/backups/" + historyId + "/.melvavo-apply-transaction", historyId + "\n");
        Files.writeString(generated, "{\"crit");

        try (Session session = TestGame.start(game)) {
            runUntil(session, "/melvavo scan", "Scan COMPLETE");
            // The first scan finds the open transaction, removes the partial file and marks the
            // entry FAILED.
            awaitStatus(session, historyId, "FAILED");
            assertFalse(Files.exists(generated));
        }
    }
}
