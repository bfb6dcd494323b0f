// Stand-in for Minecraft 1.21.1 (Mojang name ServerPlayer; intermediary twin class_3222): only what MelvaVo calls.
// It extends the intermediary class_3222, so that NeoForge code can hand it to the intermediary command/network code.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends class_3222 implements Player {
    private final MinecraftServer server;

    /** host side */
    public ServerPlayer(MinecraftServer server, GameProfile profile, int permissionLevel) {
        super(server, profile, permissionLevel);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
