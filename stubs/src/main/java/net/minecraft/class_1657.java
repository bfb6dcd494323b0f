// Stand-in for Minecraft 1.21.1 (intermediary name class_1657 = PlayerEntity / Player): only what MelvaVo calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;

    // host side: a player's entity id is its profile id, as in the game.
    protected class_1657(MinecraftServer server, GameProfile profile, int permissionLevel) {
        super(server, profile.getId(), permissionLevel);
        this.profile = profile;
    }

    /** getGameProfile */
    public GameProfile method_7334() {
        return profile;
    }
}
