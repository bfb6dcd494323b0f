// Stand-in for Minecraft 1.21.1 (Mojang name PackType; intermediary twin class_3264): only what MelvaVo calls.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    /** host side: the top folder of this pack type inside a pack ("assets" or "data"). */
    public String getDirectory() {
        return directory;
    }
}
