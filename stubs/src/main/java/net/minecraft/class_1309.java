// Stand-in for Minecraft 1.21.1 (intermediary name class_1309 = LivingEntity): only what MelvaVo calls.
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public abstract class class_1309 extends class_1297 {
    // host side
    protected class_1309(MinecraftServer server, UUID uuid, int permissionLevel) {
        super(server, uuid, permissionLevel);
    }
}
