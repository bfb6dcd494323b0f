// Stand-in for Minecraft 1.21.1 (intermediary name class_7157 = CommandRegistryAccess / CommandBuildContext): only what MelvaVo calls.
package net.minecraft;

public interface class_7157 {
}
