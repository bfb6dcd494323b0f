// Stand-in for Minecraft 1.21.1 (intermediary name class_6379 = Selectable / NarratableEntry): only what MelvaVo calls.
package net.minecraft;

/** Marker: a widget that narration could select (no narration in the stand-in). */
public interface class_6379 {
}
