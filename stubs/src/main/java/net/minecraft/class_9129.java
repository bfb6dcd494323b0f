// Stand-in for Minecraft 1.21.1 (intermediary name class_9129 = RegistryByteBuf / RegistryFriendlyByteBuf): only what MelvaVo calls.
package net.minecraft;

import io.netty.buffer.ByteBuf;

public class class_9129 extends class_2540 {
    // host side
    public class_9129(ByteBuf parent) {
        super(parent);
    }
}
