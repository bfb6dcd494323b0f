/*
 * Server lifecycle and tick hooks that feed the runtime core. On start, it restores persisted
 * version tracking. Around each server tick, it syncs the analyzer and profiler switches from
 * config into the core. When either switch is on, it times the tick from the pre to the post event
 * and records the duration with a metrics snapshot. On stop, it drops per-server timing and
 * metrics and resets session and network state.
 */
package com.melvavo.server;

import com.melvavo.config.MelvaVoConfig;
import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.network.MelvaVoNetwork;
import com.melvavo.platform.neoforge.v1_21_1.NeoForgePlatformAdapter;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class RuntimeServerHooks {
    /**
     * Tick start times keyed by server. Weak keys let a discarded server drop out, and every
     * access synchronizes on the map itself.
     */
    private static final Map<MinecraftServer, Long> START_NANOS = new WeakHashMap<>();

    private RuntimeServerHooks() {}

    public static void onServerStarted(ServerStartedEvent event) {
        MelvaVoRuntime.core().restorePersistedVersionTracking();
    }

    public static void onServerTickPre(ServerTickEvent.Pre event) {
        boolean performanceEnabled = MelvaVoConfig.PERFORMANCE_ANALYZER_ENABLED.get();
        boolean profilerEnabled = MelvaVoConfig.RUNTIME_PROFILER_ENABLED.get();
        // Config is re-read on every tick, so toggling either switch takes effect on the next tick
        // without a restart.
        MelvaVoRuntime.core().syncRuntimeTrackingEnablement(
                performanceEnabled,
                profilerEnabled);
        // With both switches off no start time is stored, so the matching post hook records
        // nothing.
        if (!performanceEnabled && !profilerEnabled) return;
        synchronized (START_NANOS) {
            START_NANOS.put(event.getServer(), System.nanoTime());
        }
    }

    public static void onServerTickPost(ServerTickEvent.Post event) {
        boolean performanceEnabled = MelvaVoConfig.PERFORMANCE_ANALYZER_ENABLED.get();
        boolean profilerEnabled = MelvaVoConfig.RUNTIME_PROFILER_ENABLED.get();
        MelvaVoRuntime.core().syncRuntimeTrackingEnablement(
                performanceEnabled,
                profilerEnabled);
        // If tracking was switched off between pre and post, the pending start time is discarded.
        if (!performanceEnabled && !profilerEnabled) {
            synchronized (START_NANOS) {
                START_NANOS.remove(event.getServer());
            }
            return;
        }
        Long start;
        synchronized (START_NANOS) {
            // Using remove rather than get means each start time is consumed by at most one post
            // event.
            start = START_NANOS.remove(event.getServer());
        }
        // No start was stored, for example when tracking was turned on between this tick's pre and
        // post events.
        if (start == null) return;
        // For example, a difference of 12_500_000 ns gives 12.5 ms.
        double tickMillis = (System.nanoTime() - start) / 1_000_000.0;
        MelvaVoRuntime.core().recordServerTick(
                tickMillis, RuntimeMetricsBridge.capture(event.getServer()));
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears every piece of per-server state here, so a later server in the same process
        // starts without leftover timing or metrics.
        synchronized (START_NANOS) {
            START_NANOS.remove(event.getServer());
        }
        RuntimeMetricsBridge.clear(event.getServer());
        MelvaVoRuntime.core().resetSessionState();
        MelvaVoNetwork.clearServerState();
        NeoForgePlatformAdapter.onServerStopped(event.getServer());
    }
}
