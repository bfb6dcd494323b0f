// Stand-in for Minecraft 1.21.1 (Mojang name PackSelectionConfig; intermediary twin class_9225): only what MelvaVo calls.
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {
}
