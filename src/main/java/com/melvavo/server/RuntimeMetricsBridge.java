/*
 * Builds RuntimeMetrics for a server, doing the full per-level walk only every twentieth call and
 * otherwise reusing the last full sample with a fresh player count. capture keeps a per-server
 * SampleState in a weak map guarded by its monitor, and clear drops that state when the server
 * stops. Over every level, captureFull sums three counts: entities found by iterating
 * method_27909, block entities read reflectively from a List field located once at class load, and
 * method_14151 from the level's method_14178. A count whose lookup fails for any level is reported
 * as -1.
 */
package com.melvavo.server;

import com.melvavo.runtime.RuntimeMetrics;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_5562;
import net.minecraft.server.MinecraftServer;

public final class RuntimeMetricsBridge {
    private static final int EXPENSIVE_SAMPLE_INTERVAL_TICKS = 20;
    private static final Map<MinecraftServer, SampleState> SAMPLE_STATE = new WeakHashMap<>();
    /**
     * This field is resolved once at class load. When it is null, block entity counting is
     * disabled and every full sample reports -1 for it.
     */
    private static final Field BLOCK_ENTITY_TICKERS_FIELD = findBlockEntityTickersField();

    private RuntimeMetricsBridge() {}

    public static RuntimeMetrics capture(MinecraftServer server) {
        synchronized (SAMPLE_STATE) {
            SampleState state = SAMPLE_STATE.computeIfAbsent(server, ignored -> new SampleState());
            // The counter is incremented before the test, so full samples fall on calls 1, 21, 41
            // and so on, while calls 2 to 20 reuse the sample from call 1. The first call is
            // always full because last is still null.
            state.ticks++;
            // Between full samples only the player count is refreshed; the expensive counts are reused.
            if (state.last != null && (state.ticks % EXPENSIVE_SAMPLE_INTERVAL_TICKS) != 1L) {
                return new RuntimeMetrics(server.method_3788(), state.last.dimensions(), state.last.entities(), state.last.blockEntities(), state.last.loadedChunks());
            }
            RuntimeMetrics sampled = captureFull(server);
            state.last = sampled;
            return sampled;
        }
    }

    public static void clear(MinecraftServer server) {
        synchronized (SAMPLE_STATE) {
            SAMPLE_STATE.remove(server);
        }
    }

    private static RuntimeMetrics captureFull(MinecraftServer server) {
        int players = server.method_3788();
        int dimensions = 0;
        long entities = 0L;
        long blockEntities = 0L;
        long chunks = 0L;
        // One failing level turns its flag off, so that total becomes -1 rather than a partial sum
        // over the levels that succeeded.
        boolean entitiesAvailable = true;
        boolean blockEntitiesAvailable = BLOCK_ENTITY_TICKERS_FIELD != null;
        boolean chunksAvailable = true;

        for (class_3218 level : server.method_3738()) {
            dimensions++;

            Long entityCount = countEntities(level);
            if (entityCount == null) {
                entitiesAvailable = false;
            } else {
                entities += entityCount;
            }

            Long blockEntityCount = countBlockEntities(level);
            if (blockEntityCount == null) {
                blockEntitiesAvailable = false;
            } else {
                blockEntities += blockEntityCount;
            }

            try {
                chunks += level.method_14178().method_14151();
            } catch (RuntimeException ignored) {
                chunksAvailable = false;
            }
        }

        // -1 marks a count that could not be determined.
        return new RuntimeMetrics(
                players,
                dimensions,
                entitiesAvailable ? entities : -1L,
                blockEntitiesAvailable ? blockEntities : -1L,
                chunksAvailable ? chunks : -1L
        );
    }

    private static Long countEntities(class_3218 level) {
        try {
            long count = 0L;
            // Counting works by iteration, so each full sample costs time in proportion to the
            // number of entities.
            for (Object ignored : level.method_27909()) {
                count++;
            }
            return count;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static Long countBlockEntities(class_3218 level) {
        Field field = BLOCK_ENTITY_TICKERS_FIELD;
        if (field == null) {
            return null;
        }

        try {
            Object value = field.get(level);
            // A value that is not a List, including null, counts as unavailable for this level.
            if (!(value instanceof List<?> list)) {
                return null;
            }
            return (long) list.size();
        } catch (IllegalAccessException | RuntimeException ignored) {
            return null;
        }
    }

    // Locates the level's block entity ticker list by its generic type rather than by name.
    private static Field findBlockEntityTickersField() {
        try {
            for (Field field : class_1937.class.getDeclaredFields()) {
                if (!List.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                Type generic = field.getGenericType();
                if (!(generic instanceof ParameterizedType parameterized)) {
                    continue;
                }
                Type[] args = parameterized.getActualTypeArguments();
                // Matches only a List whose single type argument is exactly class_5562, and the
                // first such declared field wins. setAccessible lets field.get read it even when
                // it is private. A RuntimeException from setAccessible lands in the catch and
                // disables block entity counting.
                if (args.length == 1 && args[0] == class_5562.class) {
                    field.setAccessible(true);
                    return field;
                }
            }
            return null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Holds the per-server call counter and the last full RuntimeMetrics, both changed only while
     * the SAMPLE_STATE lock is held.
     */
    private static final class SampleState {
        private long ticks;
        private RuntimeMetrics last;
    }
}
