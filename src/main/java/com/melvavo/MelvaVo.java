/*
 * Mod entry point that NeoForge constructs once at load. It registers the common config spec,
 * plugs the NeoForge-backed config reader into the shared config facade, and starts the runtime
 * with the NeoForge platform adapter. It then wires pack discovery, payload registration, command
 * registration and the server lifecycle and tick hooks onto the two event buses. The static core()
 * accessor hands out the runtime core that initialize set up.
 */
package com.melvavo;

import com.melvavo.commands.MelvaVoCommands;
import com.melvavo.config.MelvaVoConfig;
import com.melvavo.config.NeoForgeMelvaVoConfig;
import com.melvavo.config.NeoForgeConfigBackend;
import com.melvavo.core.MelvaVoCore;
import com.melvavo.core.MelvaVoLog;
import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.network.MelvaVoNetwork;
import com.melvavo.platform.neoforge.v1_21_1.GeneratedPackIntegration;
import com.melvavo.platform.neoforge.v1_21_1.NeoForgePlatformAdapter;
import com.melvavo.server.RuntimeServerHooks;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

@Mod(MelvaVo.MOD_ID)
public final class MelvaVo {
    public static final String MOD_ID = "melvavo";
    public static final String AUTHOR = "SampleDev";
    public static final Logger LOGGER = MelvaVoLog.LOGGER;

    public MelvaVo(IEventBus modEventBus, ModContainer container) {
        // The spec is stored under a melvavo subfolder of the config directory as common.toml, so
        // one file serves both client and dedicated server.
        container.registerConfig(ModConfig.Type.COMMON, NeoForgeMelvaVoConfig.SPEC,
                "melvavo/common.toml");
        // The backend is installed before the runtime starts, so config reads made during or after
        // initialize go through the NeoForge spec values.
        MelvaVoConfig.installBackend(new NeoForgeConfigBackend());
        MelvaVoRuntime.initialize(new NeoForgePlatformAdapter());
        // Pack finders and payload registration are mod-bus events fired during loading, while
        // commands, server lifecycle and ticks are game-bus events on NeoForge.EVENT_BUS.
        modEventBus.addListener(GeneratedPackIntegration::addPackFinders);
        modEventBus.addListener(MelvaVoNetwork::registerPayloads);
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> MelvaVoCommands.register(event.getDispatcher()));
        NeoForge.EVENT_BUS.addListener(RuntimeServerHooks::onServerStarted);
        NeoForge.EVENT_BUS.addListener(RuntimeServerHooks::onServerTickPre);
        NeoForge.EVENT_BUS.addListener(RuntimeServerHooks::onServerTickPost);
        NeoForge.EVENT_BUS.addListener(RuntimeServerHooks::onServerStopped);
        LOGGER.info("MelvaVo {} initialized on NeoForge 1.21.1 (author: {})",
                ReleaseMetadata.VERSION, AUTHOR);
    }

    /**
     * Returns whatever core MelvaVoRuntime currently holds, which the constructor set up through
     * initialize.
     */
    public static MelvaVoCore core() {
        return MelvaVoRuntime.core();
    }
}
