package com.melvavo.testsupport;

import com.melvavo.config.FabricConfigBackend;
import com.melvavo.config.MelvaVoConfig;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/** Installs the mod's Fabric config backend with its file under a test's game directory. */
public final class TestConfig {
    private TestConfig() {
    }

    public static void install(Path gameDirectory) {
        // The loader's config directory becomes <game>/config, where TestGame.config writes
        // config/melvavo/common.json.
        FabricLoader.install(gameDirectory, gameDirectory.resolve("config"), List.of());
        MelvaVoConfig.installBackend(new FabricConfigBackend());
    }
}
