/*
 * Record that holds one declared dependency as plain strings: target mod id, version range, type,
 * ordering and side.
 */
package com.melvavo.model.dependency;

public record DependencyInfo(
        String modId,
        String versionRange,
        String type,
        String ordering,
        String side
) {
}
