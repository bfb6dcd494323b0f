/*
 * Backs up a generated directory before a fix changes it, and restores it afterwards. backup
 * refuses to reuse an existing history directory and hashes the target with DirectoryHasher. It
 * then copies the tree into previous and checks that the copy hashes the same, deleting the
 * partial backup if any step fails. restore takes the backup directory and the existed flag that
 * backup returned in BackupResult, deletes the current target and copies previous back only when
 * the target had existed. deleteTree and copyTree walk trees without following links, and copyTree
 * copies only directories and regular files.
 */
package com.melvavo.fixes;

import com.melvavo.util.PathSecurity;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Copies a generated target into {@code <backupRoot>/<historyId>/previous}
 * before a fix transaction changes it, and puts it back on rollback or failure.
 * Links are never followed: deletion removes the link itself and copies skip it,
 * so neither can reach outside the MelvaVo-owned roots.
 */
final class BackupManager {
    /**
     * copyTree and DirectoryHasher skip the same kinds of entry, so the integrity check compares
     * like with like.
     */
    private final DirectoryHasher hasher = new DirectoryHasher();

    BackupResult backup(Path target, Path backupRoot, String historyId) throws IOException {
        // The history id is resolved under backupRoot and passed to PathSecurity.requireInside, so
        // the backup directory is checked against that root before anything is created.
        Path backupDirectory = PathSecurity.requireInside(backupRoot, backupRoot.resolve(historyId), "fix backup payload");
        // Each history id gets exactly one backup, so an earlier payload is never merged with or
        // overwritten by a later one.
        if (Files.exists(backupDirectory, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Fix backup directory already exists: " + backupDirectory);
        }
        // A missing target is allowed and recorded as existed=false, so a later restore just
        // deletes whatever the fix created. A file or other non-directory at that path is
        // rejected.
        boolean existed = Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS);
        if (!existed && Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Fix target is not a directory: " + target);
        }
        // This is hashed before anything is copied. For a missing target it is DirectoryHasher's
        // ABSENT marker.
        String hashBefore = hasher.hash(target);
        Files.createDirectories(backupDirectory);
        if (existed) {
            Path previous = backupDirectory.resolve("previous");
            try {
                copyTree(target, previous);
                // The hash covers only relative paths and contents, so an exact copy under
                // previous matches. A mismatch means the copy differs from the target as it was
                // read.
                if (!hashBefore.equals(hasher.hash(previous))) {
                    throw new IOException("Fix backup failed integrity verification: " + previous);
                }
            } catch (IOException | RuntimeException exception) {
                // This removes the partial backup so the history id can be used again. A cleanup
                // failure is attached to the original exception instead of replacing it.
                try { deleteTree(backupDirectory); }
                catch (IOException cleanupFailure) { exception.addSuppressed(cleanupFailure); }
                throw exception;
            }
        }
        return new BackupResult(backupDirectory, existed, hashBefore);
    }

    /** Replaces the target with the backed-up tree, or removes it if it did not exist. The backup stays. */
    void restore(Path target, Path backupDirectory, boolean targetExistedBefore) throws IOException {
        Path previous = backupDirectory.resolve("previous");
        // This is checked before deleteTree runs, so a missing payload leaves the current target
        // untouched.
        if (targetExistedBefore && !Files.isDirectory(previous, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Fix backup payload is missing: " + previous);
        }
        deleteTree(target);
        if (targetExistedBefore) {
            copyTree(previous, target);
        }
    }

    /**
     * walkFileTree does not follow links by default. A link is therefore deleted as an entry and
     * its destination is left alone. Each directory is removed in postVisitDirectory, after its
     * contents.
     */
    static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return;
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException failure) throws IOException {
                if (failure != null) throw failure;
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * preVisitDirectory creates each directory before its contents. Links and special files are
     * skipped. Files.copy without REPLACE_EXISTING fails when a file already exists at the
     * destination.
     */
    static void copyTree(Path source, Path target) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes) throws IOException {
                Files.createDirectories(resolved(directory));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                if (attributes.isRegularFile()) {
                    Files.copy(file, resolved(file), LinkOption.NOFOLLOW_LINKS);
                }
                return FileVisitResult.CONTINUE;
            }

            private Path resolved(Path path) {
                // The relative path is re-resolved as a string, so target may belong to a
                // different file-system provider than source.
                return target.resolve(source.relativize(path).toString());
            }
        });
    }

    record BackupResult(Path backupDirectory, boolean targetExistedBefore, String hashBefore) {
    }
}
