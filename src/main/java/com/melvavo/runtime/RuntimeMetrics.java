package com.melvavo.runtime;

/** Latest optional server counters; -1 marks an unavailable count. */
public record RuntimeMetrics(int players, int dimensions, long entities, long blockEntities, long loadedChunks) {
    public static RuntimeMetrics unavailable() {
        // Players and dimensions report 0 rather than -1 when unavailable.
        return new RuntimeMetrics(0, 0, -1L, -1L, -1L);
    }
}
