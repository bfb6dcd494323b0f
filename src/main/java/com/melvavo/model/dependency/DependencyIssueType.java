/*
 * Kinds of dependency problem a DependencyIssue can carry, from a missing required mod to a
 * dependency cycle.
 */
package com.melvavo.model.dependency;

public enum DependencyIssueType {
    MISSING_REQUIRED,
    VERSION_MISMATCH,
    INCOMPATIBLE_PRESENT,
    DISCOURAGED_PRESENT,
    CIRCULAR_DEPENDENCY
}
