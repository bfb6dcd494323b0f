// Stand-in for Minecraft 1.21.1 (intermediary name class_8710 = CustomPayload / CustomPacketPayload): only what MelvaVo calls.
package net.minecraft;

public interface class_8710 {
    /** getId */
    class_9154<? extends class_8710> method_56479();

    /** Id / Type: the payload's channel id. */
    record class_9154<T extends class_8710>(class_2960 id) {
    }

    /** Type / TypeAndCodec: a payload id with the codec of its payloads. */
    record class_9155<B, T extends class_8710>(class_9154<T> id, class_9139<B, T> codec) {
    }
}
