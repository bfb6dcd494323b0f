// Stand-in for Minecraft 1.21.1 (intermediary name class_5568 = EntityLike / EntityAccess): only what MelvaVo calls.
package net.minecraft;

import java.util.UUID;

public interface class_5568 {
    /** getUuid */
    UUID method_5667();
}
