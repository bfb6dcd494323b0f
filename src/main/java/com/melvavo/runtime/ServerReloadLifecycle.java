/*
 * Counts nested reload begin and end calls per server object in one class-wide map; every method
 * locks the class.
 */
package com.melvavo.runtime;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tracks in-progress server reloads per server instance, counting nested
 * begin/end calls.
 */
public final class ServerReloadLifecycle {
    /**
     * Weak keys let a server object that is no longer referenced elsewhere drop out of the map.
     * Keys are compared by equals, not by identity.
     */
    private static final Map<Object, Integer> ACTIVE = new WeakHashMap<>();

    private ServerReloadLifecycle() {
    }

    public static synchronized void begin(Object server) {
        if (server == null) {
            return;
        }
        ACTIVE.merge(server, 1, Integer::sum);
    }

    public static synchronized void end(Object server) {
        if (server == null) {
            return;
        }
        Integer count = ACTIVE.get(server);
        // Ending with no matching begin does nothing. For example, two begins then one end leave a
        // count of 1, still active, and a second end removes the entry.
        if (count == null || count <= 1) {
            ACTIVE.remove(server);
        } else {
            ACTIVE.put(server, count - 1);
        }
    }

    public static synchronized boolean isActive(Object server) {
        return server != null && ACTIVE.getOrDefault(server, 0) > 0;
    }

    /**
     * Drops the entry whatever its count, ending all nested reloads for that server at once.
     */
    public static synchronized void clear(Object server) {
        if (server != null) {
            ACTIVE.remove(server);
        }
    }
}
