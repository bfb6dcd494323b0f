/*
 * Starts the game through TestGame in a temporary folder and checks command output and files. As
 * the singleplayer owner, the help text, the config file, the generated pack and the tick samples
 * must all be there. At permission levels 0 and 2 the access label and the refusals change.
 */
package com.melvavo.launch;

import static com.melvavo.testsupport.TestGame.find;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvavo.testsupport.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.Session;

/** Fabric boot through fabric.mod.json and the mixins, tick sampling, help and access levels. */
class BootAndAccessTest {
    @TempDir
    Path game;

    @Test
    void bootsOnFabricSamplesTicksAndShowsHelpForTheOwner() throws Exception {
        try (Session session = TestGame.start(game)) {
            String help = session.run("/melvavo help");
            assertTrue(help.contains("Your access: SINGLEPLAYER OWNER"), help);
            assertTrue(help.contains("/melvavo fix apply <id> <choice>"), help);
            assertTrue(session.run("/melvavo").contains("Help · Access"));
            // Boot: the config file, and the generated datapack registered through the PackRepository accessor.
            assertTrue(Files.readString(game.resolve("config/melvavo/common.json")).contains("FIX_APPLY_ENABLED"));
            assertTrue(Files.isRegularFile(game.resolve("melvavo/generated/active/server_data/pack.mcmeta")));
            // Background sampling: the tick hooks feed the runtime state.
            session.run("wait 30");
            String runtime = session.run("/melvavo runtime status");
            // Takes the number just before " tick sample" in the runtime status; after the wait at
            // least 20 samples must have been taken.
            int samples = Integer.parseInt(find(runtime, "\\d+(?= tick sample)"));
            assertTrue(samples >= 20, runtime);
            assertTrue(session.run("/melvavo profiler status").contains("Profiler: "));
        }
    }

    @Test
    void ordinaryPlayersGetTheModsRefusals() throws Exception {
        // Permission 0 gives PLAYER access: help mentions operator-only commands without listing
        // scan, status still answers, and scan is not accepted as a command.
        try (Session session = TestGame.start(game, "--permission", "0")) {
            String help = session.run("/melvavo");
            assertTrue(help.contains("Your access: PLAYER"), help);
            assertTrue(help.contains("operator-only"), help);
            assertFalse(help.contains("/melvavo scan"), help);
            assertTrue(session.run("/melvavo status").contains("No scan data yet"));
            assertTrue(session.run("/melvavo scan").contains("Incorrect argument for command"));
        }
        // A second start on the same folder at permission 2 gives OPERATOR access, and developer
        // mode stays off because the config leaves it disabled.
        try (Session session = TestGame.start(game, "--permission", "2")) {
            assertTrue(session.run("/melvavo help").contains("Your access: OPERATOR"));
            assertTrue(session.run("/melvavo developer").contains("Developer Mode is disabled in config."));
        }
    }
}
