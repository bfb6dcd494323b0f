/*
 * Manages generated fixes inside a game directory: it stages a fix into its own staging folder,
 * applies it to the shared active generated datapack, and rolls it back, recording each step in a
 * history file. Every write is preceded by a backup of the target tree, and each history failure
 * restores that backup. Apply and rollback of an applied fix are two-phase: the entry first gets a
 * pending status, and the caller must then call the matching confirm or fail method once the
 * reload outcome is known. Marker files inside backup directories, together with in-memory pending
 * sets, let recovery finish or undo transactions cut short by a crash before any new operation
 * runs.
 */
package com.melvavo.fixes;

import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.storage.HistoryStore;
import com.melvavo.util.PathSecurity;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Collaborators and pending sets are per instance, so in-memory pending state is visible only to
 * calls made on the same instance; after a restart only the marker files remain.
 */
public final class FixExecutionService {
    /**
     * Formats instants in UTC as eight date digits, a dash and six time digits, so ids made in the
     * same second differ only by their UUID suffix.
     */
    private static final DateTimeFormatter ID_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);
    /**
     * A marker with this name inside a backup directory means an apply transaction is still open;
     * recovery and orphan cleanup both check for it.
     */
    private static final String APPLY_TRANSACTION_MARKER = ".melvavo-apply-transaction";
    /**
     * Marks an open rollback transaction; the marker holds the history id being rolled back, not
     * the transaction directory name.
     */
    private static final String ROLLBACK_TRANSACTION_MARKER = ".melvavo-rollback-transaction";
    private final FixValidator validator = new FixValidator();
    private final BackupManager backupManager = new BackupManager();
    private final GeneratedPatchWriter patchWriter = new GeneratedPatchWriter();
    private final HistoryStore historyStore = new HistoryStore();
    private final RollbackManager rollbackManager = new RollbackManager();
    private final ResolvedFixPlanner resolvedFixPlanner = new ResolvedFixPlanner();
    private final DirectoryHasher hasher = new DirectoryHasher();
    /**
     * Rollbacks of APPLIED entries waiting for reload confirmation, keyed by history id; recovery
     * skips these so it does not undo a rollback the caller has not yet confirmed or failed.
     */
    private final java.util.Map<String, PendingRollback> pendingRollbacks = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * History ids of applies awaiting confirmApplyReload or failApplyReload; recovery leaves their
     * markers alone while they are in this set.
     */
    private final java.util.Set<String> pendingApplies = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public FixValidationResult validate(FixPlan plan, FixContext context) { return validator.validate(plan, context); }

    public FixStageResult stage(FixPlan plan, Diagnostic diagnostic, FixContext context, int maxHistory) throws IOException {
        // Recover interrupted transactions before staging.
        recoverInterruptedTransactions(context, maxHistory);
        FixValidationResult validation = validator.validate(plan, context);
        // Every validation error is joined with "; " into one message, and nothing on disk has
        // been touched yet.
        if (!validation.stageAllowed()) throw new IllegalStateException("Fix plan did not pass safe-staging validation: " + String.join("; ", validation.errors()));
        // Each root must resolve inside the normalized game directory, and the staging folder
        // inside the generated root, before any path is used.
        Path game = context.gameDirectory().toAbsolutePath().normalize();
        Path generatedRoot = PathSecurity.requireInside(game, context.generatedRoot(), "generated fix directory");
        Path backupRoot = PathSecurity.requireInside(game, context.backupRoot(), "fix backup directory");
        Path stagingRoot = PathSecurity.requireInside(generatedRoot, generatedRoot.resolve("staging"), "fix staging directory");
        // Staging folders are named after the diagnostic id, or after the plan id when the
        // diagnostic id is blank.
        String targetName = stagingDirectoryName(plan.diagnosticId().isBlank() ? plan.id() : plan.diagnosticId());
        Path target = PathSecurity.requireInside(stagingRoot, stagingRoot.resolve(targetName), "staged fix target");
        // Reuse an existing STAGED history entry for the same plan, target path,
        // snapshot fingerprint and current content hash.
        String snapshotFingerprint = context.snapshot() == null ? "" : context.snapshot().packFingerprint();
        // Hashing the current target before anything changes lets an earlier STAGED entry be
        // reused only if the folder still holds exactly what that staging produced.
        String currentHash = hasher.hash(target);
        FixHistoryEntry existingStage = historyStore.readStrict(context.historyFile()).stream()
                .filter(entry -> entry.status() == FixHistoryStatus.STAGED)
                .filter(entry -> entry.fixPlanId().equals(plan.id()))
                .filter(entry -> entry.diagnosticId().equals(plan.diagnosticId()))
                .filter(entry -> {
                    // Entries whose stored target no longer resolves are skipped instead of
                    // failing the whole lookup.
                    try { return FixHistoryPaths.target(entry, context).equals(target); }
                    catch (RuntimeException ignored) { return false; }
                })
                .filter(entry -> entry.snapshotFingerprint().equals(snapshotFingerprint))
                .filter(entry -> entry.hashAfter().equals(currentHash))
                .findFirst()
                .orElse(null);
        // The false flag reports that nothing was written and the existing entry is returned
        // unchanged.
        if (existingStage != null) return new FixStageResult(plan, validation, existingStage, false);
        String historyId = newHistoryId();
        // The backup is taken before the target is deleted, because the failure path below
        // restores from it.
        BackupManager.BackupResult backup = backupManager.backup(target, backupRoot, historyId);
        List<String> changed;
        try {
            // The target is cleared so staging writes into an empty folder; on any failure the
            // backup is restored and then removed, leaving the tree as it was before the call.
            BackupManager.deleteTree(target);
            changed = patchWriter.stage(target, plan, diagnostic, context, validation);
        } catch (IOException | RuntimeException exception) {
            try { backupManager.restore(target, backup.backupDirectory(), backup.targetExistedBefore()); BackupManager.deleteTree(backup.backupDirectory()); }
            catch (IOException restoreFailure) { exception.addSuppressed(restoreFailure); }
            throw exception;
        }
        String afterHash = hasher.hash(target);
        FixHistoryEntry entry = new FixHistoryEntry(historyId, plan.id(), plan.diagnosticId(), plan.title(), plan.safetyLevel(), FixHistoryStatus.STAGED,
                Instant.now().toString(), "", FixHistoryPaths.store(game, target), FixHistoryPaths.store(game, backup.backupDirectory()), backup.targetExistedBefore(), changed,
                backup.hashBefore(), afterHash, "", context.snapshot() == null ? "" : context.snapshot().packFingerprint());
        List<FixHistoryEntry> removed;
        try {
            // The append returns entries trimmed to respect maxHistory; their backup directories
            // are deleted just below.
            removed = historyStore.append(context.historyFile(), entry, maxHistory);
        } catch (IOException | RuntimeException historyFailure) {
            // A failed history append also restores the target, so no staged output exists without
            // a matching history record.
            try { backupManager.restore(target, backup.backupDirectory(), backup.targetExistedBefore()); BackupManager.deleteTree(backup.backupDirectory()); }
            catch (IOException restoreFailure) { historyFailure.addSuppressed(restoreFailure); }
            throw historyFailure;
        }
        cleanupBackups(removed, context);
        // Runs after the new entry is recorded, so the new backup is already referenced and
        // survives the sweep.
        cleanupOrphanBackups(context);
        return new FixStageResult(plan, validation, entry, true);
    }

    public boolean supportsResolved(Diagnostic diagnostic) {
        return resolvedFixPlanner.supports(diagnostic);
    }

    public FixPlan resolve(Diagnostic diagnostic, String choice, FixContext context) {
        return resolvedFixPlanner.resolve(diagnostic, choice, context);
    }

    public FixApplyValidationResult validateApply(FixPlan plan, FixContext context) {
        return validator.validateForApply(plan, context);
    }

    /**
     * Writes into the shared active datapack and returns an entry with PENDING_APPLY_RELOAD
     * status; the caller must then call confirmApplyReload or failApplyReload with its history id.
     */
    public FixApplyResult apply(FixPlan plan, Diagnostic diagnostic, FixContext context, int maxHistory) throws IOException {
        recoverInterruptedTransactions(context, maxHistory);
        FixApplyValidationResult validation = validator.validateForApply(plan, context);
        if (!validation.applyAllowed()) throw new IllegalStateException("Fix plan did not pass active SAFE Apply validation: " + String.join("; ", validation.errors()));
        Path game = context.gameDirectory().toAbsolutePath().normalize();
        Path generatedRoot = PathSecurity.requireInside(game, context.generatedRoot(), "generated fix directory");
        Path backupRoot = PathSecurity.requireInside(game, context.backupRoot(), "fix backup directory");
        // Unlike staging, every apply targets the same active datapack tree, so backups and hashes
        // cover the fixes of all diagnostics together.
        Path target = PathSecurity.requireInside(generatedRoot, GeneratedPackLayout.activeDataPack(generatedRoot), "active generated datapack");
        // Runs before any write so that a conflict leaves the datapack and history untouched.
        assertNoDestinationConflicts(plan, context);
        // A repeat apply is skipped only when the files already match and an APPLIED history entry
        // for the same plan and diagnostic exists; if either is missing, the patch is written
        // again.
        if (patchWriter.isAppliedState(target, plan, context)) {
            FixHistoryEntry existingApply = historyStore.readStrict(context.historyFile()).stream()
                    .filter(entry -> entry.status() == FixHistoryStatus.APPLIED)
                    .filter(entry -> entry.fixPlanId().equals(plan.id()))
                    .filter(entry -> entry.diagnosticId().equals(plan.diagnosticId()))
                    .findFirst()
                    .orElse(null);
            if (existingApply != null) return new FixApplyResult(plan, validation, existingApply, false, false);
        }
        String historyId = newHistoryId();
        BackupManager.BackupResult backup = backupManager.backup(target, backupRoot, historyId);
        // The marker lives in the backup directory, whose name equals historyId, and recovery
        // checks that match.
        Path transactionMarker = backup.backupDirectory().resolve(APPLY_TRANSACTION_MARKER);
        // The marker is flushed to disk before the patch starts, so a crash during the write
        // leaves evidence that recovery can use to restore the backup.
        writeTransactionMarker(transactionMarker, historyId);
        List<String> changed;
        try {
            changed = patchWriter.applyConcrete(target, plan, diagnostic, context);
        } catch (IOException | RuntimeException exception) {
            abortApplyTransaction(target, backup, transactionMarker, exception);
            throw exception;
        }
        String afterHash = hasher.hash(target);
        // The entry records the hash after the write; recovery later treats a matching disk hash
        // as proof that the write completed.
        FixHistoryEntry entry = new FixHistoryEntry(historyId, plan.id(), plan.diagnosticId(), plan.title(), plan.safetyLevel(),
                FixHistoryStatus.PENDING_APPLY_RELOAD, Instant.now().toString(), "", FixHistoryPaths.store(game, target), FixHistoryPaths.store(game, backup.backupDirectory()),
                backup.targetExistedBefore(), changed, backup.hashBefore(), afterHash, "", context.snapshot() == null ? "" : context.snapshot().packFingerprint());
        List<FixHistoryEntry> removed;
        try {
            removed = historyStore.append(context.historyFile(), entry, maxHistory);
        } catch (IOException | RuntimeException historyFailure) {
            abortApplyTransaction(target, backup, transactionMarker, historyFailure);
            throw historyFailure;
        }
        cleanupBackups(removed, context);
        cleanupOrphanBackups(context);
        // Registered only after the history append succeeds, so recovery in this instance leaves
        // the marker alone until the reload outcome arrives.
        pendingApplies.add(historyId);
        return new FixApplyResult(plan, validation, entry, false, true);
    }

    /**
     * The id is dropped from the pending set even when no matching pending entry exists, and the
     * call then does nothing further.
     */
    public void confirmApplyReload(String historyId, FixContext context, int maxHistory) throws IOException {
        pendingApplies.remove(historyId);
        FixHistoryEntry pending = historyStore.findStrict(context.historyFile(), historyId).orElse(null);
        if (pending == null || pending.status() != FixHistoryStatus.PENDING_APPLY_RELOAD) return;
        // The entry becomes APPLIED; its backup directory stays referenced so a later rollback can
        // use it.
        List<FixHistoryEntry> removed = historyStore.commitPendingApply(context.historyFile(), pending.applied(), maxHistory);
        try {
            // Deleting the marker is what closes the transaction; if the process stops before
            // this, recovery sees an APPLIED entry with a matching hash and deletes the marker
            // itself.
            Files.deleteIfExists(FixHistoryPaths.backup(pending, context).resolve(APPLY_TRANSACTION_MARKER));
        } catch (RuntimeException exception) {
            throw new IOException("Unable to finalize Apply transaction marker", exception);
        }
        cleanupBackups(removed, context);
        cleanupOrphanBackups(context);
    }

    /**
     * Undoes a pending apply whose reload failed by restoring the pre-apply tree and storing a
     * failed entry that carries the hash found after the restore.
     */
    public void failApplyReload(String historyId, FixContext context, int maxHistory) throws IOException {
        FixHistoryEntry pending = historyStore.findStrict(context.historyFile(), historyId).orElse(null);
        if (pending == null || pending.status() != FixHistoryStatus.PENDING_APPLY_RELOAD) return;
        Path target = FixHistoryPaths.target(pending, context);
        Path backup = FixHistoryPaths.backup(pending, context);
        // Set only after both the restore and the history update succeed; otherwise the exception
        // propagates and the id stays pending.
        boolean restored = false;
        try {
            backupManager.restore(target, backup, pending.targetExistedBefore());
            String currentHash = hasher.hash(target);
            historyStore.replace(context.historyFile(), pending.failed(Instant.now().toString(), currentHash), maxHistory);
            restored = true;
        } finally {
            // If the workspace cannot be restored, keep the backup and the pending
            // history entry so the transaction can be retried.
            if (restored) { pendingApplies.remove(historyId); cleanupBackup(pending, context); }
        }
    }

    /**
     * Returns true only when the history has a committed APPLIED entry for this plan and
     * diagnostic and the active datapack still matches the plan; any read error yields false.
     */
    public boolean isAppliedState(FixPlan plan, FixContext context) {
        if (plan == null) return false;
        // Uses the lenient history read, unlike the strict reads on the write paths.
        boolean committed = historyStore.read(context.historyFile()).stream().anyMatch(entry -> entry.status() == FixHistoryStatus.APPLIED
                && entry.fixPlanId().equals(plan.id()) && entry.diagnosticId().equals(plan.diagnosticId()));
        if (!committed) return false;
        try { return patchWriter.isAppliedState(GeneratedPackLayout.activeDataPack(context.generatedRoot()), plan, context); }
        catch (IOException | RuntimeException ignored) { return false; }
    }


    public String activeStagedPlanId(String diagnosticId, FixContext context) {
        return activePlanId(diagnosticId, FixHistoryStatus.STAGED, context);
    }

    public String activeAppliedPlanId(String diagnosticId, FixContext context) {
        return activePlanId(diagnosticId, FixHistoryStatus.APPLIED, context);
    }

    /**
     * Returns the plan id of the first entry in history order with the given status and
     * diagnostic, or an empty string for a blank or null id or no match.
     */
    private String activePlanId(String diagnosticId, FixHistoryStatus status, FixContext context) {
        if (diagnosticId == null || diagnosticId.isBlank()) return "";
        return historyStore.read(context.historyFile()).stream()
                .filter(entry -> entry.status() == status)
                .filter(entry -> entry.diagnosticId().equals(diagnosticId))
                .map(FixHistoryEntry::fixPlanId)
                .findFirst()
                .orElse("");
    }

    /**
     * Lenient read for display; the strict variants below throw on a history file they cannot
     * read.
     */
    public List<FixHistoryEntry> history(FixContext context) {
        return historyStore.read(context.historyFile());
    }

    public FixHistoryView historyViewStrict(FixContext context) throws IOException {
        // Asks for the whole list by starting at zero with no upper limit.
        return historyViewStrict(context, 0, Integer.MAX_VALUE);
    }

    public FixHistoryView historyViewStrict(FixContext context, int fromIndex, int limit) throws IOException {
        List<FixHistoryEntry> entries = historyStore.readStrict(context.historyFile());
        // Clamps the window: with 10 entries, fromIndex 8 and limit 5 give from 8 and to 8 +
        // min(2, 5) = 10; a negative fromIndex becomes 0 and a negative limit gives an empty
        // window.
        int from = Math.max(0, Math.min(fromIndex, entries.size()));
        int to = from + Math.min(entries.size() - from, Math.max(0, limit));
        List<FixHistoryEntry> visible = entries.subList(from, to);
        // The view holds the full list, but blocked reasons are computed only for the visible
        // slice.
        return new FixHistoryView(entries, rollbackManager.blockedReasons(visible, context));
    }

    public String rollbackBlockedReason(String historyId, FixContext context) {
        FixHistoryEntry entry = historyStore.find(context.historyFile(), historyId).orElse(null);
        if (entry == null) return "Fix history entry not found: " + historyId;
        return rollbackManager.blockedReason(entry, context);
    }

    /**
     * Rolls back any entry; for an APPLIED entry it returns a PENDING_ROLLBACK_RELOAD entry and
     * needs confirmRollbackReload or failRollbackReload afterwards, otherwise it finishes at once.
     */
    public FixHistoryEntry rollback(String historyId, FixContext context, int maxHistory) throws IOException {
        recoverInterruptedTransactions(context, maxHistory);
        FixHistoryEntry entry = historyStore.findStrict(context.historyFile(), historyId)
                .orElseThrow(() -> new IllegalArgumentException("Fix history entry not found: " + historyId));
        FixHistoryStatus previousStatus = entry.status();
        Path game = context.gameDirectory().toAbsolutePath().normalize();
        Path backupRoot = PathSecurity.requireInside(game, context.backupRoot(), "fix backup directory");
        Path target = FixHistoryPaths.target(entry, context);
        // A random suffix gives the transaction copy its own backup directory, separate from the
        // entry's original backup, which the rollback itself restores from.
        String transactionId = historyId + "-history-transaction-" + UUID.randomUUID().toString().substring(0, 8);
        // This copy captures the tree as it is before the rollback, so the rollback itself can be
        // undone if it or the history update fails.
        BackupManager.BackupResult transactionBackup = backupManager.backup(target, backupRoot, transactionId);
        Path transactionMarker = transactionBackup.backupDirectory().resolve(ROLLBACK_TRANSACTION_MARKER);
        // The marker stores historyId so that recovery can find the history entry even though the
        // directory name is different.
        writeTransactionMarker(transactionMarker, historyId);
        // The copy is deleted only after it has served its purpose (recovered) and is not held for
        // a pending reload; if a restore fails, the directory and its marker stay for recovery.
        boolean keepTransactionBackup = false;
        boolean transactionRecovered = false;
        try {
            FixHistoryEntry rolledBack;
            // Any failure restores the pre-rollback tree from the transaction copy before the
            // exception is rethrown.
            try { rolledBack = rollbackManager.rollback(entry, context); }
            catch (IOException | RuntimeException rollbackFailure) {
                try { backupManager.restore(target, transactionBackup.backupDirectory(), transactionBackup.targetExistedBefore()); transactionRecovered = true; }
                catch (IOException restoreFailure) { rollbackFailure.addSuppressed(restoreFailure); }
                throw rollbackFailure;
            }
            // A rollback of an applied fix becomes final only after the reload is confirmed, so
            // here only the pending status is written.
            if (previousStatus == FixHistoryStatus.APPLIED) {
                FixHistoryEntry pending = rolledBack.pendingRollback();
                try { historyStore.replace(context.historyFile(), pending, maxHistory); }
                catch (IOException | RuntimeException historyFailure) {
                    try { backupManager.restore(target, transactionBackup.backupDirectory(), transactionBackup.targetExistedBefore()); transactionRecovered = true; }
                    catch (IOException restoreFailure) { historyFailure.addSuppressed(restoreFailure); }
                    throw historyFailure;
                }
                // Keeps the original entry and the transaction copy in memory so that
                // failRollbackReload can put both back.
                pendingRollbacks.put(historyId, new PendingRollback(entry, transactionBackup, context));
                keepTransactionBackup = true; // retained until the reload is confirmed or failed
                return pending;
            }
            List<FixHistoryEntry> removed;
            // Rollbacks of non-applied entries are final at once; previousStatus tells the store
            // which status the entry had before.
            try { removed = historyStore.replaceAfterRollback(context.historyFile(), rolledBack, previousStatus, maxHistory); }
            catch (IOException | RuntimeException historyFailure) {
                try { backupManager.restore(target, transactionBackup.backupDirectory(), transactionBackup.targetExistedBefore()); transactionRecovered = true; }
                catch (IOException restoreFailure) { historyFailure.addSuppressed(restoreFailure); }
                throw historyFailure;
            }
            cleanupBackups(removed, context);
            // The rolled-back entry's own backup is no longer needed once its rollback is
            // recorded.
            cleanupBackup(entry, context);
            transactionRecovered = true; // no pending reload; safe to discard transaction copy
            return rolledBack;
        } finally {
            if (!keepTransactionBackup && transactionRecovered) BackupManager.deleteTree(transactionBackup.backupDirectory());
        }
    }

    public void confirmRollbackReload(String historyId, FixContext context, int maxHistory) throws IOException {
        // The in-memory record is removed even when the history entry turns out not to be pending.
        PendingRollback transaction = pendingRollbacks.remove(historyId);
        FixHistoryEntry pending = historyStore.findStrict(context.historyFile(), historyId).orElse(null);
        if (pending == null || pending.status() != FixHistoryStatus.PENDING_ROLLBACK_RELOAD) return;
        FixHistoryEntry rolledBack = pending.withStatus(FixHistoryStatus.ROLLED_BACK);
        // Passes APPLIED as the previous status because only APPLIED entries reach the pending
        // rollback state.
        List<FixHistoryEntry> removed = historyStore.replaceAfterRollback(context.historyFile(), rolledBack, FixHistoryStatus.APPLIED, maxHistory);
        cleanupBackups(removed, context);
        cleanupBackup(pending, context);
        // Without an in-memory record, the transaction directory and marker remain; later recovery
        // sees ROLLED_BACK and deletes them.
        if (transaction != null) BackupManager.deleteTree(transaction.transactionBackup().backupDirectory());
    }

    /**
     * Needs the in-memory record, since it holds the original APPLIED entry; after a restart this
     * returns at once and marker recovery decides instead.
     */
    public void failRollbackReload(String historyId, FixContext context, int maxHistory) throws IOException {
        PendingRollback transaction = pendingRollbacks.remove(historyId);
        if (transaction == null) return;
        Path target = FixHistoryPaths.target(transaction.original(), context);
        boolean recovered = false;
        try {
            // Puts back the tree captured before the rollback, then writes back the original
            // APPLIED entry; the copy is deleted only if both steps succeed.
            backupManager.restore(target, transaction.transactionBackup().backupDirectory(), transaction.transactionBackup().targetExistedBefore());
            historyStore.replace(context.historyFile(), transaction.original(), maxHistory);
            recovered = true;
        } finally {
            if (recovered) BackupManager.deleteTree(transaction.transactionBackup().backupDirectory());
        }
    }

    /**
     * Order matters: interrupted transactions are settled first, so reconciliation compares hashes
     * against a tree that recovery has already restored or committed, and the orphan sweep then
     * sees final references.
     */
    public void recoverAndReconcile(FixContext context, int maxHistory) throws IOException {
        recoverInterruptedTransactions(context, maxHistory);
        reconcileAppliedHistory(context, maxHistory);
        cleanupOrphanBackups(context);
    }

    private void recoverInterruptedTransactions(FixContext context, int maxHistory) throws IOException {
        Path game = context.gameDirectory().toAbsolutePath().normalize();
        Path generatedRoot = PathSecurity.requireInside(game, context.generatedRoot(), "generated fix directory");
        // Apply recovery always targets the active datapack, since every apply writes there.
        Path activeTarget = PathSecurity.requireInside(generatedRoot, GeneratedPackLayout.activeDataPack(generatedRoot), "active generated datapack");
        Path backupRoot = PathSecurity.requireInside(game, context.backupRoot(), "fix backup directory");
        // No backup root means no transaction could have been started, so there is nothing to
        // recover.
        if (!Files.isDirectory(backupRoot, LinkOption.NOFOLLOW_LINKS)) return;
        // Fail before touching any transaction if the history cannot be read strictly.
        historyStore.readStrict(context.historyFile());
        try (Stream<Path> stream = Files.list(backupRoot)) {
            // Sorted by path so transactions are processed in a stable order on every run.
            for (Path transactionDirectory : stream.sorted().toList()) {
                // Symbolic links are never followed into, so recovery only restores from real
                // directories under the backup root.
                if (!Files.isDirectory(transactionDirectory, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(transactionDirectory)) continue;
                Path applyMarker = transactionDirectory.resolve(APPLY_TRANSACTION_MARKER);
                Path rollbackMarker = transactionDirectory.resolve(ROLLBACK_TRANSACTION_MARKER);
                // When both markers are present, only the apply marker is handled for that
                // directory.
                if (Files.isRegularFile(applyMarker, LinkOption.NOFOLLOW_LINKS)) {
                    recoverApplyTransaction(context, maxHistory, activeTarget, transactionDirectory, applyMarker);
                    continue;
                }
                if (Files.isRegularFile(rollbackMarker, LinkOption.NOFOLLOW_LINKS)) {
                    recoverRollbackTransaction(context, maxHistory, activeTarget, transactionDirectory, rollbackMarker);
                }
            }
        }
    }

    private void recoverApplyTransaction(FixContext context, int maxHistory, Path target, Path transactionDirectory, Path marker) throws IOException {
        String historyId = readTransactionMarker(marker);
        // A mismatch throws and stops the whole recovery loop, leaving the directory and its
        // marker untouched.
        if (transactionDirectory.getFileName() == null || !transactionDirectory.getFileName().toString().equals(historyId)) throw new IOException("Apply transaction marker/historyId mismatch: " + transactionDirectory);
        // Skips an apply that this instance made and that still waits for its reload outcome.
        if (pendingApplies.contains(historyId)) return;
        FixHistoryEntry entry = historyStore.findStrict(context.historyFile(), historyId).orElse(null);
        // The "previous" subfolder shows whether a tree existed before the apply, which decides
        // how the restore rebuilds it.
        boolean existedBefore = Files.isDirectory(transactionDirectory.resolve("previous"), LinkOption.NOFOLLOW_LINKS);
        String currentHash = hasher.hash(target);
        // A pending or applied entry whose recorded hash matches disk means the write finished; it
        // is committed if still pending, and only the marker is removed, keeping the backup for a
        // later rollback.
        if (entry != null && (entry.status() == FixHistoryStatus.PENDING_APPLY_RELOAD || entry.status() == FixHistoryStatus.APPLIED)
                && !entry.hashAfter().isBlank() && entry.hashAfter().equals(currentHash)) {
            if (entry.status() == FixHistoryStatus.PENDING_APPLY_RELOAD)
                historyStore.commitPendingApply(context.historyFile(), entry.applied(), maxHistory);
            Files.deleteIfExists(marker);
            return;
        }
        // Every other state can contain a torn or discarded write. Restore the
        // pre-apply tree before recording the failure.
        backupManager.restore(target, transactionDirectory, existedBefore);
        String restoredHash = hasher.hash(target);
        // With an entry, the failure is recorded with the restored hash and the backup stays
        // referenced; without one, the crash came before the history append, so the backup
        // directory is deleted too.
        if (entry != null) historyStore.replace(context.historyFile(), entry.failed(Instant.now().toString(), restoredHash), maxHistory);
        Files.deleteIfExists(marker);
        if (entry == null) BackupManager.deleteTree(transactionDirectory);
    }

    /**
     * Settles a rollback cut short by a crash according to the entry's status: pending reload,
     * already rolled back, still applied, or any other status, which throws.
     */
    private void recoverRollbackTransaction(FixContext context, int maxHistory, Path activeTarget, Path transactionDirectory, Path marker) throws IOException {
        String historyId = readTransactionMarker(marker);
        // Skips rollbacks in this instance that still wait for confirm or fail.
        if (pendingRollbacks.containsKey(historyId)) return;
        FixHistoryEntry entry = historyStore.findStrict(context.historyFile(), historyId).orElse(null);
        boolean existedBefore = Files.isDirectory(transactionDirectory.resolve("previous"), LinkOption.NOFOLLOW_LINKS);
        // A rollback marker without its entry throws, so the transaction directory is kept instead
        // of guessed at.
        if (entry == null) throw new IOException("Rollback transaction refers to missing history entry; preserving transaction for manual recovery: " + historyId);
        Path target = FixHistoryPaths.target(entry, context);
        if (entry.status() == FixHistoryStatus.PENDING_ROLLBACK_RELOAD) {
            String currentHash = hasher.hash(target);
            // A disk hash equal to the recorded rollbackHash means the rollback content is in
            // place, so it is finalized exactly as confirmRollbackReload would do.
            if (!entry.rollbackHash().isBlank() && entry.rollbackHash().equals(currentHash)) {
                FixHistoryEntry rolledBack = entry.withStatus(FixHistoryStatus.ROLLED_BACK);
                historyStore.replaceAfterRollback(context.historyFile(), rolledBack, FixHistoryStatus.APPLIED, maxHistory);
                cleanupBackup(entry, context);
                BackupManager.deleteTree(transactionDirectory);
                return;
            }
            // Otherwise the pre-rollback tree is restored and the entry returns to APPLIED.
            backupManager.restore(target, transactionDirectory, existedBefore);
            historyStore.replace(context.historyFile(), entry.reactivate(FixHistoryStatus.APPLIED), maxHistory);
            BackupManager.deleteTree(transactionDirectory);
            return;
        }
        // The history already records the rollback; only the backup and the transaction copy
        // remain to delete.
        if (entry.status() == FixHistoryStatus.ROLLED_BACK) {
            cleanupBackup(entry, context);
            BackupManager.deleteTree(transactionDirectory);
            return;
        }
        if (entry.status() != FixHistoryStatus.APPLIED) throw new IOException("Rollback transaction has unexpected history status " + entry.status() + "; preserving transaction for manual recovery: " + historyId);
        // An APPLIED entry means the crash came before the history update, so only the files are
        // put back and the history stays as it is.
        backupManager.restore(target, transactionDirectory, existedBefore);
        BackupManager.deleteTree(transactionDirectory);
    }

    /**
     * Marks APPLIED entries as failed when the target on disk no longer matches the recorded hash
     * or when their target path cannot be resolved.
     */
    private void reconcileAppliedHistory(FixContext context, int maxHistory) throws IOException {
        List<FixHistoryEntry> entries = new ArrayList<>(historyStore.readStrict(context.historyFile()));
        if (entries.isEmpty()) return;
        // putIfAbsent keeps the first APPLIED entry per target in list order, and only that
        // entry's hashAfter is compared with disk.
        java.util.Map<Path, FixHistoryEntry> newestAppliedByTarget = new java.util.LinkedHashMap<>();
        java.util.Set<String> invalidAppliedIds = new java.util.LinkedHashSet<>();
        for (FixHistoryEntry entry : entries) {
            if (entry.status() != FixHistoryStatus.APPLIED) continue;
            try { newestAppliedByTarget.putIfAbsent(FixHistoryPaths.target(entry, context), entry); }
            // Mark only the entry with an invalid target path instead of
            // failing the whole reconciliation.
            catch (RuntimeException invalidPath) { invalidAppliedIds.add(entry.historyId()); }
        }
        java.util.Set<Path> driftedTargets = new java.util.LinkedHashSet<>();
        for (var group : newestAppliedByTarget.entrySet()) {
            String currentHash = hasher.hash(group.getKey());
            String expected = group.getValue().hashAfter();
            // A blank recorded hash counts as drift, because it cannot confirm any content.
            if (expected.isBlank() || !expected.equals(currentHash)) driftedTargets.add(group.getKey());
        }
        // Returns without writing when nothing drifted and every path resolved.
        if (driftedTargets.isEmpty() && invalidAppliedIds.isEmpty()) return;
        boolean changed = false;
        String at = Instant.now().toString();
        // Every APPLIED entry on a drifted target is marked failed, not just the one compared: if
        // two APPLIED entries share the active datapack, the first expects hash A and disk has B,
        // then both are stored as failed with B.
        for (int i = 0; i < entries.size(); i++) {
            FixHistoryEntry entry = entries.get(i);
            if (entry.status() != FixHistoryStatus.APPLIED) continue;
            if (invalidAppliedIds.contains(entry.historyId())) {
                entries.set(i, entry.failed(at, "INVALID_TARGET_PATH"));
                changed = true;
                continue;
            }
            try {
                Path target = FixHistoryPaths.target(entry, context);
                if (driftedTargets.contains(target)) {
                    entries.set(i, entry.failed(at, hasher.hash(target)));
                    changed = true;
                }
            }
            catch (RuntimeException invalidPath) {
                entries.set(i, entry.failed(at, "INVALID_TARGET_PATH"));
                changed = true;
            }
        }
        // All changes are written in one strict rewrite instead of one replace per entry.
        if (changed) historyStore.replaceAllStrict(context.historyFile(), entries);
    }

    private static void writeTransactionMarker(Path marker, String historyId) throws IOException {
        Files.createDirectories(marker.getParent());
        byte[] payload = (historyId + "\n").getBytes(StandardCharsets.UTF_8);
        // CREATE with TRUNCATE_EXISTING replaces any old marker content, and force(true) flushes
        // data and metadata before the caller begins its write.
        try (FileChannel channel = FileChannel.open(marker, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            channel.write(java.nio.ByteBuffer.wrap(payload));
            channel.force(true);
        }
    }

    private static String readTransactionMarker(Path marker) throws IOException {
        try (java.io.InputStream input = Files.newInputStream(marker)) {
            // Reading at most 513 bytes detects a file over 512 bytes without loading all of it.
            byte[] bytes = input.readNBytes(513);
            if (bytes.length > 512) throw new IOException("Fix transaction marker exceeds 512 bytes: " + marker);
            String value = new String(bytes, StandardCharsets.UTF_8).trim();
            // Ids from newHistoryId, such as "fix-" plus digits, dashes and hex, pass this
            // pattern; other characters, or an empty value after trimming, are rejected.
            if (value.isBlank() || !value.matches("[A-Za-z0-9._-]+")) throw new IOException("Malformed fix transaction marker: " + marker);
            return value;
        }
    }

    /**
     * Restores the pre-apply tree, then removes the marker and the backup; if the restore fails,
     * its error is attached to the original exception and the marker and backup stay for recovery.
     */
    private void abortApplyTransaction(Path target, BackupManager.BackupResult backup, Path transactionMarker, Throwable exception) {
        try {
            // Whether the patch or the history append failed, restore the exact
            // pre-apply tree before discarding the transaction.
            backupManager.restore(target, backup.backupDirectory(), backup.targetExistedBefore());
            Files.deleteIfExists(transactionMarker);
            BackupManager.deleteTree(backup.backupDirectory());
        } catch (IOException restoreFailure) {
            exception.addSuppressed(restoreFailure);
        }
    }

    /**
     * A destination counts as owned when an applied or pending-apply entry of another diagnostic
     * lists it among its changed files; entries of the same diagnostic are skipped so a diagnostic
     * can replace its own fix.
     */
    private void assertNoDestinationConflicts(FixPlan plan, FixContext context) throws IOException {
        java.util.Set<String> destinations = plannedDestinations(plan);
        if (destinations.isEmpty()) return;
        for (FixHistoryEntry entry : historyStore.readStrict(context.historyFile())) {
            // Applies that were rolled back or failed do not block a destination.
            if ((entry.status() != FixHistoryStatus.APPLIED && entry.status() != FixHistoryStatus.PENDING_APPLY_RELOAD)
                    || entry.diagnosticId().equals(plan.diagnosticId())) continue;
            for (String changed : entry.filesChanged()) {
                String path = normalizeChangedPath(changed);
                if (!path.isBlank() && destinations.contains(path))
                    throw new IllegalStateException("Generated destination is already owned by active fix "
                            + entry.historyId() + " for diagnostic " + entry.diagnosticId() + ": " + path);
            }
        }
    }

    /**
     * Builds keys as packType/namespace/path, with packType defaulting to "data": namespace "foo"
     * and path "recipes/a.json" give "data/foo/recipes/a.json"; operations missing either part are
     * left out.
     */
    private static java.util.Set<String> plannedDestinations(FixPlan plan) {
        java.util.Set<String> result = new java.util.LinkedHashSet<>();
        for (FixOperation operation : plan.operations()) {
            if (operation.type() != FixOperationType.CREATE_GENERATED_RESOURCE
                    && operation.type() != FixOperationType.CREATE_GENERATED_RECIPE_PATCH) continue;
            String packType = operation.parameters().getOrDefault("packType", "data");
            String namespace = operation.parameters().getOrDefault("namespace", "");
            String path = operation.parameters().getOrDefault("path", "");
            if (!namespace.isBlank() && !path.isBlank()) result.add(packType + "/" + namespace + "/" + path);
        }
        // Returns an unmodifiable copy.
        return java.util.Set.copyOf(result);
    }

    /**
     * Brings a stored changed-file string into the same form as plannedDestinations:
     * "data\foo\a.json (merged)" becomes "data/foo/a.json"; null becomes an empty string, which is
     * ignored.
     */
    private static String normalizeChangedPath(String changed) {
        if (changed == null) return "";
        int note = changed.indexOf(" (");
        String value = note >= 0 ? changed.substring(0, note) : changed;
        return value.replace('\\', '/');
    }

    private record PendingRollback(FixHistoryEntry original, BackupManager.BackupResult transactionBackup, FixContext context) {}

    /**
     * Null or empty lists are accepted, since the history store may return either when nothing was
     * trimmed.
     */
    private static void cleanupBackups(List<FixHistoryEntry> entries, FixContext context) {
        if (entries == null || entries.isEmpty()) return;
        for (FixHistoryEntry entry : entries) {
            cleanupBackup(entry, context);
        }
    }

    /**
     * Deletes directories under the backup root that no history entry references, skipping
     * symbolic links and folders that still hold a transaction marker; any error is swallowed.
     */
    private void cleanupOrphanBackups(FixContext context) {
        try {
            Path backupRoot = context.backupRoot().toAbsolutePath().normalize();
            if (!Files.isDirectory(backupRoot)) return;
            // Entries whose backup path fails to resolve add nothing to the referenced set.
            java.util.Set<Path> referenced = historyStore.readStrict(context.historyFile()).stream()
                    .filter(entry -> entry.backupDirectory() != null && !entry.backupDirectory().isBlank())
                    .map(entry -> {
                        try { return FixHistoryPaths.backup(entry, context); }
                        catch (RuntimeException ignored) { return null; }
                    })
                    .filter(java.util.Objects::nonNull)
                    .collect(java.util.stream.Collectors.toSet());
            try (Stream<Path> stream = Files.list(backupRoot)) {
                for (Path candidate : stream.toList()) {
                    if (!Files.isDirectory(candidate, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(candidate)) continue;
                    Path normalized = candidate.toAbsolutePath().normalize();
                    if (Files.isRegularFile(normalized.resolve(APPLY_TRANSACTION_MARKER), LinkOption.NOFOLLOW_LINKS)) continue;
                    if (Files.isRegularFile(normalized.resolve(ROLLBACK_TRANSACTION_MARKER), LinkOption.NOFOLLOW_LINKS)) continue;
                    // Remove backup directories that no history entry references
                    // and that hold no open transaction.
                    if (!referenced.contains(normalized)) BackupManager.deleteTree(normalized);
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Orphan cleanup is best effort.
        }
    }

    /**
     * Deletes an entry's backup only when the resolved path lies under the normalized backup root;
     * a blank backup path is skipped.
     */
    private static void cleanupBackup(FixHistoryEntry entry, FixContext context) {
        if (entry == null || entry.backupDirectory().isBlank()) return;
        try {
            Path backupRoot = context.backupRoot().toAbsolutePath().normalize();
            Path backup = FixHistoryPaths.backup(entry, context);
            if (backup.startsWith(backupRoot)) BackupManager.deleteTree(backup);
        } catch (IOException | RuntimeException ignored) {
            // Backup cleanup is best effort.
        }
    }

    /**
     * Lowercases the value and collapses each run of other characters into "_", caps it at 72
     * characters, then adds the first 20 hex digits of the SHA-256 of the unchanged value;
     * "Mod:Item Fix" becomes "mod_item_fix-" plus 20 hex digits, so ids that collapse to the same
     * text still get different folders.
     */
    private static String stagingDirectoryName(String value) {
        // A null value is treated as "fix", both for the name and for the hash.
        String source = value == null ? "fix" : value;
        String normalized = source.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "_");
        if (normalized.isBlank()) normalized = "fix";
        if (normalized.length() > 72) normalized = normalized.substring(0, 72);
        return normalized + "-" + sha256(source).substring(0, 20);
    }

    private static String newHistoryId() {
        // Yields "fix-", the UTC timestamp, a dash and eight hex characters, all of which the
        // marker pattern accepts.
        return "fix-" + ID_TIME.format(Instant.now()) + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Returns the digest as 64 lowercase hex characters; SHA-256 is a required JDK algorithm, so
     * the catch branch is not expected to run.
     */
    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}
