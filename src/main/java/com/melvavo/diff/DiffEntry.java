/*
 * Holds one change row: category, change type, key, and before/after values.
 */
package com.melvavo.diff;

public record DiffEntry(
        String category,
        ChangeType changeType,
        String key,
        String beforeValue,
        String afterValue) {
}
