/*
 * Immutable record of one staged fix and what happened to it later: where it was written, where
 * its backup lives, the hashes around it and its current FixHistoryStatus. The compact constructor
 * turns every null into an empty string, an empty list, UNSUPPORTED or FAILED, so readers need no
 * null checks. Each transition method builds a new entry and changes only the status and, for
 * some, the rollback time and hash. The identity, the paths and the before/after hashes always
 * carry over.
 */
package com.melvavo.fixes;

import java.util.List;

public record FixHistoryEntry(
        String historyId,
        String fixPlanId,
        String diagnosticId,
        String title,
        FixSafetyLevel safetyLevel,
        FixHistoryStatus status,
        String stagedAt,
        String rolledBackAt,
        String targetDirectory,
        String backupDirectory,
        boolean targetExistedBefore,
        List<String> filesChanged,
        String hashBefore,
        String hashAfter,
        String rollbackHash,
        String snapshotFingerprint
) {
    public FixHistoryEntry {
        // Null text becomes "" here, so history loaded with missing fields still yields an entry
        // whose strings can be tested with isBlank.
        historyId = historyId == null ? "" : historyId;
        fixPlanId = fixPlanId == null ? "" : fixPlanId;
        diagnosticId = diagnosticId == null ? "" : diagnosticId;
        title = title == null ? "" : title;
        safetyLevel = safetyLevel == null ? FixSafetyLevel.UNSUPPORTED : safetyLevel;
        // An entry with no status is treated as FAILED rather than as an active state.
        status = status == null ? FixHistoryStatus.FAILED : status;
        stagedAt = stagedAt == null ? "" : stagedAt;
        rolledBackAt = rolledBackAt == null ? "" : rolledBackAt;
        targetDirectory = targetDirectory == null ? "" : targetDirectory;
        backupDirectory = backupDirectory == null ? "" : backupDirectory;
        // The list is copied into an unmodifiable list, so later edits to the caller's list do not
        // reach this entry.
        filesChanged = filesChanged == null ? List.of() : List.copyOf(filesChanged);
        hashBefore = hashBefore == null ? "" : hashBefore;
        hashAfter = hashAfter == null ? "" : hashAfter;
        rollbackHash = rollbackHash == null ? "" : rollbackHash;
        snapshotFingerprint = snapshotFingerprint == null ? "" : snapshotFingerprint;
    }

    /**
     * Keeps rolledBackAt and rollbackHash as they are; only the status moves.
     */
    public FixHistoryEntry withStatus(FixHistoryStatus newStatus) {
        return new FixHistoryEntry(
                historyId,
                fixPlanId,
                diagnosticId,
                title,
                safetyLevel,
                newStatus,
                stagedAt,
                rolledBackAt,
                targetDirectory,
                backupDirectory,
                targetExistedBefore,
                filesChanged,
                hashBefore,
                hashAfter,
                rollbackHash,
                snapshotFingerprint
        );
    }

    public FixHistoryEntry applied() {
        return withStatus(FixHistoryStatus.APPLIED);
    }

    /**
     * Moves to PENDING_ROLLBACK_RELOAD without recording a rollback time or hash; those come from
     * rolledBack or failed.
     */
    public FixHistoryEntry pendingRollback() {
        return withStatus(FixHistoryStatus.PENDING_ROLLBACK_RELOAD);
    }

    /**
     * Records the failure time in rolledBackAt and the hash seen at that moment in rollbackHash,
     * the same slots that rolledBack fills.
     */
    public FixHistoryEntry failed(String at, String currentHash) {
        return new FixHistoryEntry(
                historyId,
                fixPlanId,
                diagnosticId,
                title,
                safetyLevel,
                FixHistoryStatus.FAILED,
                stagedAt,
                at,
                targetDirectory,
                backupDirectory,
                targetExistedBefore,
                filesChanged,
                hashBefore,
                hashAfter,
                currentHash,
                snapshotFingerprint
        );
    }

    public FixHistoryEntry rolledBack(String at, String currentHash) {
        return new FixHistoryEntry(
                historyId,
                fixPlanId,
                diagnosticId,
                title,
                safetyLevel,
                FixHistoryStatus.ROLLED_BACK,
                stagedAt,
                at,
                targetDirectory,
                backupDirectory,
                targetExistedBefore,
                filesChanged,
                hashBefore,
                hashAfter,
                currentHash,
                snapshotFingerprint
        );
    }

    /**
     * Unlike failed and rolledBack, leaves the rollback time and hash untouched.
     */
    public FixHistoryEntry superseded() {
        return new FixHistoryEntry(
                historyId,
                fixPlanId,
                diagnosticId,
                title,
                safetyLevel,
                FixHistoryStatus.SUPERSEDED,
                stagedAt,
                rolledBackAt,
                targetDirectory,
                backupDirectory,
                targetExistedBefore,
                filesChanged,
                hashBefore,
                hashAfter,
                rollbackHash,
                snapshotFingerprint
        );
    }

    public FixHistoryEntry reactivate(FixHistoryStatus activeStatus) {
        // Passing PENDING_APPLY_RELOAD or ROLLED_BACK, for example, throws before any entry is
        // built.
        if (activeStatus != FixHistoryStatus.STAGED && activeStatus != FixHistoryStatus.APPLIED) {
            throw new IllegalArgumentException("Only STAGED or APPLIED history can be reactivated.");
        }
        return new FixHistoryEntry(
                historyId,
                fixPlanId,
                diagnosticId,
                title,
                safetyLevel,
                activeStatus,
                stagedAt,
                "",
                targetDirectory,
                backupDirectory,
                targetExistedBefore,
                filesChanged,
                hashBefore,
                hashAfter,
                "",
                snapshotFingerprint
        );
    }
}
