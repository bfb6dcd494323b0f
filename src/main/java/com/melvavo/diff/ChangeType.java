/*
 * Kinds of change a diff entry can record: added, removed or changed.
 */
package com.melvavo.diff;

public enum ChangeType {
    ADDED,
    REMOVED,
    CHANGED
}
