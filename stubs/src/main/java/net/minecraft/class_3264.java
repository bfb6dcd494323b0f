// Stand-in for Minecraft 1.21.1 (intermediary name class_3264 = ResourceType / PackType): only what MelvaVo calls.
package net.minecraft;

public enum class_3264 {
    /** CLIENT_RESOURCES (assets/) */
    field_14188,
    /** SERVER_DATA (data/) */
    field_14190
}
