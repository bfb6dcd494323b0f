/*
 * Times each server tick between the pre and post hooks and passes the duration, together with
 * sampled runtime metrics, to the core runtime. Both tick hooks first push the current analyzer
 * and profiler config flags into the core, so a config toggle takes effect on the next tick.
 * START_NANOS is the only state the pre and post hooks share. It is keyed weakly per server and
 * guarded by its own monitor. Stopping a server clears that entry, then resets the metrics bridge,
 * core session, network and platform adapter in that order.
 */
package com.melvavo.server;

import com.melvavo.config.MelvaVoConfig;
import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.network.FabricMelvaVoNetwork;
import com.melvavo.platform.fabric.v1_21_1.FabricPlatformAdapter;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class FabricRuntimeServerHooks {
    private static final Map<MinecraftServer, Long> START_NANOS = new WeakHashMap<>();

    private FabricRuntimeServerHooks() {}

    public static void onServerStarted(MinecraftServer server) {
        MelvaVoRuntime.core().restorePersistedVersionTracking();
    }

    public static void onServerTickPre(MinecraftServer server) {
        boolean performanceEnabled = MelvaVoConfig.PERFORMANCE_ANALYZER_ENABLED.get();
        boolean profilerEnabled = MelvaVoConfig.RUNTIME_PROFILER_ENABLED.get();
        MelvaVoRuntime.core().syncRuntimeTrackingEnablement(performanceEnabled, profilerEnabled);

        if (!performanceEnabled && !profilerEnabled) {
            return;
        }

        synchronized (START_NANOS) {
            START_NANOS.put(server, System.nanoTime());
        }
    }

    public static void onServerTickPost(MinecraftServer server) {
        boolean performanceEnabled = MelvaVoConfig.PERFORMANCE_ANALYZER_ENABLED.get();
        boolean profilerEnabled = MelvaVoConfig.RUNTIME_PROFILER_ENABLED.get();
        MelvaVoRuntime.core().syncRuntimeTrackingEnablement(performanceEnabled, profilerEnabled);

        if (!performanceEnabled && !profilerEnabled) {
            // Dropping the entry while tracking is off keeps a start recorded earlier from being
            // paired with a later post hook that runs with tracking on again.
            synchronized (START_NANOS) {
                START_NANOS.remove(server);
            }
            return;
        }

        Long start;
        synchronized (START_NANOS) {
            start = START_NANOS.remove(server);
        }
        // A null start means the pre hook ran with tracking off or never ran for this server, so
        // no tick is recorded.
        if (start == null) {
            return;
        }

        // For example, a difference of 50,000,000 ns gives 50.0 ms.
        double tickMillis = (System.nanoTime() - start) / 1_000_000.0D;
        MelvaVoRuntime.core().recordServerTick(tickMillis, RuntimeMetricsBridge.capture(server));
    }

    public static void onServerStopped(MinecraftServer server) {
        synchronized (START_NANOS) {
            START_NANOS.remove(server);
        }
        RuntimeMetricsBridge.clear(server);
        MelvaVoRuntime.core().resetSessionState();
        FabricMelvaVoNetwork.clearServerState();
        FabricPlatformAdapter.onServerStopped(server);
    }
}
