package com.melvavo.fixes;

/**
 * Lifecycle of a fix history entry; the PENDING states wait for a confirmed datapack reload.
 */
public enum FixHistoryStatus {
    STAGED,
    PENDING_APPLY_RELOAD,
    APPLIED,
    /**
     * A rollback has been selected, but the reload of the restored datapack
     * has not yet been confirmed.
     */
    PENDING_ROLLBACK_RELOAD,
    SUPERSEDED,
    ROLLED_BACK,
    FAILED
}
