// Stand-in for Minecraft 1.21.1 (Mojang name WorldVersion; intermediary twin class_6489): only what MelvaVo calls.
package net.minecraft;

public interface WorldVersion {
    String getName();
}
