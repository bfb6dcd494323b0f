// Stand-in for Minecraft 1.21.1 (intermediary name class_3222 = ServerPlayerEntity / ServerPlayer): only what MelvaVo calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    // host side: permissionLevel is the player's operator level (0-4).
    public class_3222(MinecraftServer server, GameProfile profile, int permissionLevel) {
        super(server, profile, permissionLevel);
    }
}
