// Stand-in for Minecraft 1.21.1 (intermediary name class_634 = ClientPlayNetworkHandler / ClientPacketListener): only what MelvaVo calls.
package net.minecraft;

/** The client's connection to a server (opaque: the mod only checks whether there is one). */
public class class_634 {
    // host side: the launcher creates it when the local player joins
    public class_634() {
    }
}
