/*
 * Sets up the mod when Fabric loads it: a config backend is installed, the shared runtime starts
 * with a Fabric platform adapter, network handling is registered, and then commands, server
 * lifecycle and per-tick callbacks are attached to Fabric events.
 */
package com.melvavo;

import com.melvavo.commands.MelvaVoCommands;
import com.melvavo.config.MelvaVoConfig;
import com.melvavo.config.FabricConfigBackend;
import com.melvavo.core.MelvaVoLog;
import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.network.FabricMelvaVoNetwork;
import com.melvavo.platform.fabric.v1_21_1.FabricPlatformAdapter;
import com.melvavo.server.FabricRuntimeServerHooks;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

/**
 * Entrypoint for MelvaVo on Fabric 1.21.1.
 *
 * <p>This class wires the loader-neutral core to Fabric's APIs.</p>
 */
public final class MelvaVoFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // Installed before the runtime and network setup below, so those steps run with a config
        // backend already in place.
        MelvaVoConfig.installBackend(new FabricConfigBackend());
        MelvaVoRuntime.initialize(new FabricPlatformAdapter());
        FabricMelvaVoNetwork.registerCommon();

        // The registry access and environment arguments are ignored; only the dispatcher is passed
        // on.
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess, environment) -> MelvaVoCommands.register(dispatcher));

        ServerLifecycleEvents.SERVER_STARTING.register(FabricPlatformAdapter::onServerStarting);
        // On start, the runtime hooks run before the adapter's own started handler.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            FabricRuntimeServerHooks.onServerStarted(server);
            FabricPlatformAdapter.onServerStarted(server);
        });
        // The pre and post hooks bracket every server tick.
        ServerTickEvents.START_SERVER_TICK.register(FabricRuntimeServerHooks::onServerTickPre);
        ServerTickEvents.END_SERVER_TICK.register(FabricRuntimeServerHooks::onServerTickPost);
        ServerLifecycleEvents.SERVER_STOPPED.register(FabricRuntimeServerHooks::onServerStopped);

        MelvaVoLog.LOGGER.info(
                "MelvaVo {} initialized on Fabric 1.21.1 (author: {})",
                ReleaseMetadata.VERSION,
                "SampleMaker");
    }

}
