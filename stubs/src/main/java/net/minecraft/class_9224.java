// Stand-in for Minecraft 1.21.1 (intermediary name class_9224 = ResourcePackInfo / PackLocationInfo): only what MelvaVo calls.
package net.minecraft;

import java.util.Optional;

/** Where a pack comes from (host-side component names). */
public record class_9224(String id, class_2561 title, class_5352 source, Optional<class_9226> knownPackInfo) {
}
