// Stand-in for Minecraft 1.21.1 (intermediary name class_2540 = PacketByteBuf / FriendlyByteBuf): only what MelvaVo calls.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

/** A buffer over the wrapped buffer's bytes (netty's DuplicatedByteBuf delegates every access to it). */
@SuppressWarnings("deprecation")
public class class_2540 extends DuplicatedByteBuf {
    // host side
    public class_2540(ByteBuf parent) {
        super(parent);
    }
}
