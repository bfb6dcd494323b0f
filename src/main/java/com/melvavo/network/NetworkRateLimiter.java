/*
 * Counts calls per key within whole seconds of System.nanoTime and refuses calls over the limit.
 * Each key holds one window, replaced atomically through compute, and stale windows are pruned
 * only when the map grows large.
 */
package com.melvavo.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Small per-player fixed-window limiter for the MelvaVo network channel.
 * It uses one short-lived counter per player.
 */
public final class NetworkRateLimiter {
    private final Map<UUID, Window> windows = new ConcurrentHashMap<>();

    public boolean allow(UUID playerId, int maxRequestsPerSecond) {
        long now = System.nanoTime();
        // nanoTime is monotonic rather than wall-clock time, so windows are cut at arbitrary but
        // consistent one-second boundaries.
        long second = now / 1_000_000_000L;
        // Pruning starts above 1024 keys and drops windows last used more than five seconds before
        // the current second.
        if (windows.size() > 1024) {
            long staleBefore = second - 5L;
            windows.entrySet().removeIf(entry -> entry.getValue().second() < staleBefore);
        }
        Window updated = windows.compute(playerId, (id, previous) -> {
            // A new second resets the count to 1. Refused calls still increment the count, so a
            // key that keeps calling stays refused until the second ends.
            if (previous == null || previous.second() != second) {
                return new Window(second, 1);
            }
            return new Window(second, previous.count() + 1);
        });
        // At least one call per second is always allowed, even with a limit of 0. With a limit of
        // 3, the fourth call in a second sees count 4 and is refused.
        return updated.count() <= Math.max(1, maxRequestsPerSecond);
    }

    public void clear(UUID playerId) {
        windows.remove(playerId);
    }

    public void clearAll() {
        windows.clear();
    }

    private record Window(long second, int count) {
    }
}
