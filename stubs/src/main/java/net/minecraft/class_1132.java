// Stand-in for Minecraft 1.21.1 (intermediary name class_1132 = IntegratedServer): only what MelvaVo calls.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

/** The integrated (singleplayer) server: the server the host creates. */
public class class_1132 extends MinecraftServer {
    // host side
    public class_1132() {
    }
}
