// Stand-in for Minecraft 1.21.1 (Mojang name Holder; intermediary twin class_6880): only what MelvaVo calls.
package net.minecraft.core;

public interface Holder<T> {
    T value();
}
