// Stand-in for Fabric API (Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** The payload types of one direction of the play phase: each payload id with the codec of its payloads. */
public interface PayloadTypeRegistry<B extends class_2540> {
    /** Registers the codec of a payload id; an id can be registered once. */
    <T extends class_8710> class_8710.class_9155<? super B, T> register(class_8710.class_9154<T> id,
            class_9139<? super B, T> codec);

    /** host side: the type registered under the id, or null. */
    class_8710.class_9155<? super B, ? extends class_8710> get(class_8710.class_9154<?> id);

    /** Payloads the client sends to the server. */
    static PayloadTypeRegistry<class_9129> playC2S() {
        return PayloadTypes.PLAY_C2S;
    }

    /** Payloads the server sends to the client. */
    static PayloadTypeRegistry<class_9129> playS2C() {
        return PayloadTypes.PLAY_S2C;
    }
}
