/*
 * Checks that configured folder paths resolve only inside the game directory, and that two folders
 * used together must not overlap.
 */
package com.melvavo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathSecurityTest {
    @TempDir
    Path game;

    @Test
    void configuredPathsStayInsideTheGameDirectory() throws Exception {
        // A relative path is made absolute and normalized, so the "." segment drops out.
        assertEquals(game.toAbsolutePath().normalize().resolve("melvavo/reports"),
                PathSecurity.resolveInsideGame(game, "melvavo/./reports", "report directory"));
        assertThrows(IllegalArgumentException.class,
                () -> PathSecurity.resolveInsideGame(game, "../outside", "report directory"));
        // An absolute path is refused even when it points inside the game directory.
        assertThrows(IllegalArgumentException.class,
                () -> PathSecurity.resolveInsideGame(game, game.resolve("abs").toString(), "report directory"));
        assertThrows(IllegalArgumentException.class,
                () -> PathSecurity.resolveInsideGame(game, " ", "report directory"));

        Path outside = Files.createTempDirectory("melvavo-outside");
        // The link sits inside the game directory but leads outside it. This case throws
        // SecurityException rather than IllegalArgumentException, so the link's target is checked,
        // not only the path text.
        Files.createSymbolicLink(game.resolve("linked"), outside);
        assertThrows(SecurityException.class,
                () -> PathSecurity.resolveInsideGame(game, "linked/reports", "report directory"));
    }

    @Test
    void overlappingFolderPairsAreRefused() {
        // A folder nested in the other is refused, while sibling folders pass without throwing.
        assertThrows(IllegalArgumentException.class,
                () -> PathSecurity.ensureDisjoint(game.resolve("a"), game.resolve("a/b"), "generated", "backup"));
        PathSecurity.ensureDisjoint(game.resolve("a"), game.resolve("b"), "generated", "backup");
    }
}
