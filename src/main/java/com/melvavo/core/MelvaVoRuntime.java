/*
 * Keeps one process-wide MelvaVoCore; initialize must run once before core() is read, and a second
 * initialize call throws.
 */
package com.melvavo.core;

import com.melvavo.platform.PlatformAdapter;

import java.util.Objects;

public final class MelvaVoRuntime {
    /**
     * volatile lets core() read without taking the lock that initialize holds while writing.
     */
    private static volatile MelvaVoCore core;

    private MelvaVoRuntime() {
    }

    public static synchronized MelvaVoCore initialize(PlatformAdapter platform) {
        if (core != null) {
            throw new IllegalStateException("MelvaVo core is already initialized");
        }
        core = new MelvaVoCore(Objects.requireNonNull(platform, "platform"));
        return core;
    }

    public static MelvaVoCore core() {
        // Copying to a local keeps the null check and the return on the same value.
        MelvaVoCore current = core;
        if (current == null) {
            throw new IllegalStateException("MelvaVo core has not been initialized yet");
        }
        return current;
    }
}
