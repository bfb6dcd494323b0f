/*
 * Record for one dependency problem found for a source mod, with its kind, target, expected range,
 * message and the chain of mod ids that led to it.
 */
package com.melvavo.model.dependency;

import java.util.List;

public record DependencyIssue(
        DependencyIssueType type,
        String sourceModId,
        String targetModId,
        String expectedVersionRange,
        String message,
        List<String> dependencyPath
) {
    public DependencyIssue {
        // A null path becomes an empty list. Otherwise the path is copied into an unmodifiable
        // list, so later changes to the caller's list do not show here; List.copyOf throws on null
        // elements.
        dependencyPath = dependencyPath == null ? List.of() : List.copyOf(dependencyPath);
    }
}
