/*
 * Tests the backup helpers on a temporary folder. DirectoryHasher and BackupManager's tree copy
 * and delete must skip symbolic links. A second backup under an existing fix id must throw
 * IOException, and so must a restore whose backup lacks its previous folder. The hash must change
 * when a file is renamed, and the hash of an empty folder must differ from the ABSENT marker.
 */
package com.melvavo.fixes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupManagerTest {
    @TempDir
    Path root;

    @Test
    void linksAreNeitherFollowedNorCopied() throws Exception {
        Path outside = Files.createDirectories(root.resolve("outside"));
        Files.writeString(outside.resolve("keep.txt"), "keep");
        Path tree = Files.createDirectories(root.resolve("tree"));
        Files.writeString(tree.resolve("a.json"), "{}");
        String plainHash = new DirectoryHasher().hash(tree);
        // The link points outside the tree; it is made after the first hash so the hash taken with
        // it can be compared to the one without it.
        Files.createSymbolicLink(tree.resolve("link"), outside);

        assertEquals(plainHash, new DirectoryHasher().hash(tree));
        BackupManager.copyTree(tree, root.resolve("copy"));
        assertFalse(Files.exists(root.resolve("copy/link")));
        // Deleting the tree must remove the link itself and leave the file in the outside folder
        // in place.
        BackupManager.deleteTree(tree);
        assertFalse(Files.exists(tree));
        assertTrue(Files.exists(outside.resolve("keep.txt")));
    }

    @Test
    void restoreWithoutPayloadKeepsTheTarget() throws Exception {
        Path target = Files.createDirectories(root.resolve("target"));
        Files.writeString(target.resolve("a.json"), "{}");
        BackupManager manager = new BackupManager();
        BackupManager.BackupResult backup = manager.backup(target, root.resolve("backups"), "fix-1");
        assertThrows(IOException.class, () -> manager.backup(target, root.resolve("backups"), "fix-1"));

        // Removing the backup's previous folder leaves a backup without payload, so the restore
        // must refuse and the target's file must keep its content.
        BackupManager.deleteTree(backup.backupDirectory().resolve("previous"));
        assertThrows(IOException.class, () -> manager.restore(target, backup.backupDirectory(), true));
        assertEquals("{}", Files.readString(target.resolve("a.json")));
    }

    @Test
    void hashDependsOnNamesAndTellsEmptyFromAbsent() throws Exception {
        DirectoryHasher hasher = new DirectoryHasher();
        Path tree = Files.createDirectories(root.resolve("tree"));
        String empty = hasher.hash(tree);
        assertNotEquals("ABSENT", empty);

        Files.writeString(tree.resolve("a.json"), "{}");
        String named = hasher.hash(tree);
        Files.move(tree.resolve("a.json"), tree.resolve("b.json"));
        assertNotEquals(named, hasher.hash(tree));
    }
}
