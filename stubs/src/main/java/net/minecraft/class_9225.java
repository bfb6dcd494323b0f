// Stand-in for Minecraft 1.21.1 (intermediary name class_9225 = ResourcePackPosition / PackSelectionConfig): only what MelvaVo calls.
package net.minecraft;

/** How a pack is selected: always on (required), where it goes, whether it may move (host-side component names). */
public record class_9225(boolean required, class_3288.class_3289 defaultPosition, boolean fixedPosition) {
}
