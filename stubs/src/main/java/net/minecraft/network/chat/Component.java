// Stand-in for Minecraft 1.21.1 (Mojang name Component; intermediary twin class_2561): only what MelvaVo calls.
package net.minecraft.network.chat;

public interface Component {
    /** The plain text of this component. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
