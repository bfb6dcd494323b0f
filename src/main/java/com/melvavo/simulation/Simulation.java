/*
 * Describes one simulation request. For example, removeMod(" abc ") trims to target "abc" and id
 * "remove-mod:abc", and a null id gives an empty target.
 */
package com.melvavo.simulation;

import java.time.Instant;

public record Simulation(String id, String type, String target, String createdAt) {
    public static Simulation removeMod(String modId) {
        String safeTarget = modId == null ? "" : modId.trim();
        return new Simulation("remove-mod:" + safeTarget, "REMOVE_MOD", safeTarget, Instant.now().toString());
    }
}
