// Stand-in for Minecraft 1.21.1 (intermediary name class_7922 = DefaultedRegistry): only what MelvaVo calls.
package net.minecraft;

/** A registry with a default id; the host's implementation is standin.registry.StandinDefaultedRegistry. */
public interface class_7922<T> extends class_2378<T> {
}
