/*
 * Adds a built-in pack for the mod's generated files to each pack repository NeoForge builds: a
 * data pack for server data and a resource pack for client assets. The pack directory sits under a
 * root taken from config and confined to the game directory. Each time the repository source runs,
 * the writer ensures the pack skeleton exists before Minecraft reads its metadata. Any failure is
 * logged and the pack is simply not offered, so loading continues.
 */
package com.melvavo.platform.neoforge.v1_21_1;

import com.melvavo.config.MelvaVoConfig;
import com.melvavo.core.MelvaVoLog;
import com.melvavo.fixes.GeneratedPackLayout;
import com.melvavo.fixes.GeneratedPatchWriter;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.AddPackFindersEvent;

public final class GeneratedPackIntegration {
    private static final String DEFAULT_ROOT = "melvavo/generated";

    private GeneratedPackIntegration() {}

    public static void addPackFinders(AddPackFindersEvent event) {
        // The lambda runs when the repository scans for packs, not when the finder is added, so
        // config and disk are read at scan time.
        event.addRepositorySource(consumer -> {
            try {
                Path generatedRoot = generatedRoot();
                GeneratedPatchWriter writer = new GeneratedPatchWriter();
                final Path packRoot;
                final String id;
                final Component title;
                if (event.getPackType() == PackType.SERVER_DATA) {
                    packRoot = GeneratedPackLayout.activeDataPack(generatedRoot);
                    // The skeleton is ensured first because readMetaAndCreate reads the pack
                    // metadata from packRoot.
                    writer.ensureDataPackSkeleton(packRoot);
                    id = "melvavo/generated_data";
                    title = Component.literal("MelvaVo Generated Data");
                } else if (event.getPackType() == PackType.CLIENT_RESOURCES) {
                    packRoot = GeneratedPackLayout.activeResourcePack(generatedRoot);
                    writer.ensureResourcePackSkeleton(packRoot);
                    id = "melvavo/generated_assets";
                    title = Component.literal("MelvaVo Generated Assets");
                } else {
                    // Other pack types get no generated pack.
                    return;
                }
                // The selection config marks the pack required, so it stays selected. It goes at
                // the top of the order so its entries override lower packs, and its position is
                // not fixed.
                Pack pack = Pack.readMetaAndCreate(
                        new PackLocationInfo(id, title, PackSource.BUILT_IN, Optional.empty()),
                        new PathPackResources.PathResourcesSupplier(packRoot),
                        event.getPackType(),
                        new PackSelectionConfig(true, Pack.Position.TOP, false));
                // readMetaAndCreate returns null when the metadata cannot be read, and then
                // nothing is added.
                if (pack != null) consumer.accept(pack);
            } catch (Exception exception) {
                MelvaVoLog.LOGGER.error("Failed to expose MelvaVo generated pack", exception);
            }
        });
    }

    private static Path generatedRoot() {
        // Starting from the default means a config read that throws still yields a usable root.
        String configured = DEFAULT_ROOT;
        try {
            configured = MelvaVoConfig.GENERATED_FIX_DIRECTORY.get();
        } catch (RuntimeException ignored) {
            // Fall back to the default root when the config cannot be read.
        }

        // Keep the generated root inside the game directory.
        Path game = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
        // Normalizing collapses '..' segments, and an absolute configured path replaces the game
        // directory entirely. With game /g and configured "../x", root becomes /x, which fails
        // startsWith and falls back to /g/melvavo/generated. startsWith compares whole path
        // components, so /game2 is not inside /game.
        Path root = game.resolve(configured).toAbsolutePath().normalize();
        if (!root.startsWith(game)) {
            return game.resolve(DEFAULT_ROOT).toAbsolutePath().normalize();
        }
        return root;
    }
}
