/*
 * Decides whether a recorded fix can be undone, and performs the undo. The check methods hash the
 * live target folder and the stored backup and compare them with the hashes saved in the history
 * entry. They return an empty string when nothing blocks rollback, or a message saying why.
 * rollback runs the same check, snapshots the live target into a safety copy inside the backup
 * folder, restores the backup and verifies the result. If anything fails, it puts the snapshot
 * back. Target and backup paths are resolved against the game directory and passed through
 * PathSecurity.requireInside before use.
 */
package com.melvavo.fixes;

import com.melvavo.util.PathSecurity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RollbackManager {
    private final BackupManager backupManager = new BackupManager();
    private final DirectoryHasher hasher = new DirectoryHasher();

    /**
     * Each call gets fresh hash caches, so nothing is reused between calls. An IOException or
     * RuntimeException raised during the check becomes a message instead of escaping.
     */
    public String blockedReason(FixHistoryEntry entry, FixContext context) {
        try {
            return blockedReasonChecked(entry, context, new LinkedHashMap<>(), new LinkedHashMap<>());
        } catch (IOException | RuntimeException exception) {
            return safetyFailure(exception);
        }
    }

    /**
     * One pair of caches is shared across the whole list, so entries that point at the same target
     * or backup folder hash it only once. Null entries, and entries not STAGED or APPLIED, are
     * left out of the map rather than given a reason. Entries with the same historyId keep the
     * later result, and map order follows the input list.
     */
    public Map<String, String> blockedReasons(List<FixHistoryEntry> entries, FixContext context) {
        Map<String, String> result = new LinkedHashMap<>();
        Map<Path, String> targetHashes = new LinkedHashMap<>();
        Map<Path, String> backupHashes = new LinkedHashMap<>();

        if (entries == null) {
            return result;
        }

        for (FixHistoryEntry entry : entries) {
            if (entry == null || entry.status() != FixHistoryStatus.STAGED && entry.status() != FixHistoryStatus.APPLIED) {
                continue;
            }
            try {
                result.put(entry.historyId(),
                        blockedReasonChecked(entry, context, targetHashes, backupHashes));
            } catch (IOException | RuntimeException exception) {
                result.put(entry.historyId(), safetyFailure(exception));
            }
        }

        return result;
    }

    /**
     * Falls back to the exception's simple class name when its message is null or blank. For
     * example, an IOException without a message yields "Rollback safety check failed:
     * IOException".
     */
    private static String safetyFailure(Exception exception) {
        String message = exception.getMessage();
        return "Rollback safety check failed: "
                + (message == null || message.isBlank() ? exception.getClass().getSimpleName() : message);
    }

    /**
     * Unlike blockedReason, a failed check throws here. An I/O error propagates, and a non-empty
     * reason becomes an IllegalStateException, so nothing on disk is touched before the check
     * passes.
     */
    public FixHistoryEntry rollback(FixHistoryEntry entry, FixContext context) throws IOException {
        String blocked = blockedReasonChecked(entry, context);
        if (!blocked.isBlank()) {
            throw new IllegalStateException(blocked);
        }

        Path game = context.gameDirectory().toAbsolutePath().normalize();
        Path target = PathSecurity.requireInside(game, FixHistoryPaths.target(entry, context), "rollback target");
        Path backup = PathSecurity.requireInside(game, FixHistoryPaths.backup(entry, context), "rollback backup");
        Path safety = PathSecurity.requireInside(backup,
                backup.resolve("rollback-current-safety"),
                "rollback safety backup");
        // Captured before the snapshot is taken, so the failure path knows whether to recreate the
        // target or leave it absent.
        boolean currentExisted = Files.exists(target);
        // Clearing any leftover safety copy first stops an earlier run's snapshot from mixing with
        // this one.
        BackupManager.deleteTree(safety);
        if (currentExisted) {
            BackupManager.copyTree(target, safety);
        }

        // Becomes true only once the target holds either the verified restore or the snapshot
        // again. If putting the snapshot back fails, the safety copy stays on disk.
        boolean safetyCanBeDeleted = false;
        try {
            backupManager.restore(target, backup, entry.targetExistedBefore());

            String restoredHash = hasher.hash(target);
            // A blank hashBefore skips this comparison, so such entries are accepted on the
            // restore alone.
            if (!entry.hashBefore().isBlank() && !entry.hashBefore().equals(restoredHash)) {
                throw new IllegalStateException("Rollback restored unexpected data; "
                        + "the previous active generated state will be restored again for safety.");
            }

            safetyCanBeDeleted = true;
            return entry.rolledBack(Instant.now().toString(), restoredHash);
        } catch (IOException | RuntimeException exception) {
            try {
                restoreSafetyState(target, safety, currentExisted);
                safetyCanBeDeleted = true;
            } catch (IOException safetyRestoreFailed) {
                // The original failure is rethrown with the restore error attached, so the caller
                // sees the rollback failure first.
                exception.addSuppressed(safetyRestoreFailed);
            }
            throw exception;
        } finally {
            if (safetyCanBeDeleted) {
                BackupManager.deleteTree(safety);
            }
        }
    }

    private String blockedReasonChecked(FixHistoryEntry entry, FixContext context) throws IOException {
        return blockedReasonChecked(entry, context, new LinkedHashMap<>(), new LinkedHashMap<>());
    }

    /**
     * Checks stop at the first reason found. The caches are keyed by normalized absolute path and
     * may be filled by earlier entries in the same batch.
     */
    private String blockedReasonChecked(FixHistoryEntry entry, FixContext context,
                                        Map<Path, String> targetHashes, Map<Path, String> backupHashes)
            throws IOException {
        if (entry == null) {
            return "History entry is missing.";
        }
        if (entry.status() != FixHistoryStatus.STAGED && entry.status() != FixHistoryStatus.APPLIED) {
            return "Only STAGED or APPLIED fixes can be rolled back.";
        }

        Path game = context.gameDirectory().toAbsolutePath().normalize();
        Path target = PathSecurity.requireInside(game, FixHistoryPaths.target(entry, context), "rollback target");
        Path backup = PathSecurity.requireInside(game, FixHistoryPaths.backup(entry, context), "rollback backup");

        String currentHash = cachedHash(target, targetHashes);
        // The live target must still match what this fix produced; a blank hashAfter disables this
        // check. Otherwise the undo would discard whatever changed the target since.
        if (!entry.hashAfter().isBlank() && !entry.hashAfter().equals(currentHash)) {
            return "Generated data changed after this history entry; rollback is blocked because newer fixes/data are active.";
        }

        String expectedBefore = entry.hashBefore();
        // If the target existed before the fix, its prior contents must sit under backup/previous
        // and hash to hashBefore. If it did not exist, hashBefore may only be blank or the ABSENT
        // marker.
        if (entry.targetExistedBefore()) {
            Path previous = backup.resolve("previous");
            if (!Files.isDirectory(previous)) {
                return "Rollback backup payload is missing.";
            }
            String backupHash = cachedHash(previous, backupHashes);
            if (!expectedBefore.isBlank() && !expectedBefore.equals(backupHash)) {
                return "Rollback backup failed integrity verification; expected pre-fix data does not match the stored backup.";
            }
        } else if (!expectedBefore.isBlank() && !"ABSENT".equals(expectedBefore)) {
            return "Rollback history metadata is inconsistent with the original absent target.";
        }
        return "";
    }

    /**
     * Normalizing first means two spellings of the same folder, such as "x/../y" and "y", share
     * one cache slot.
     */
    private String cachedHash(Path path, Map<Path, String> cache) throws IOException {
        Path normalized = path.toAbsolutePath().normalize();
        String existing = cache.get(normalized);
        if (existing != null) {
            return existing;
        }
        String hash = hasher.hash(normalized);
        cache.put(normalized, hash);
        return hash;
    }

    /**
     * Deletes the target unconditionally, so a target that was absent before the rollback attempt
     * ends up absent again.
     */
    private static void restoreSafetyState(Path target, Path safety, boolean currentExisted) throws IOException {
        BackupManager.deleteTree(target);
        if (currentExisted) {
            BackupManager.copyTree(safety, target);
        }
    }
}
