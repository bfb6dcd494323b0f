/*
 * A five-field request record identified as melvavo request_v4. STREAM_CODEC writes requestId,
 * requestType, query, page and pageSize in that order and rebuilds the record through the
 * canonical constructor, so sender and receiver must agree on both the identifier and the field
 * order.
 */
package com.melvavo.network.payload;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record MelvaVoRequestPayload(
        String requestId,
        String requestType,
        String query,
        int page,
        int pageSize
) implements class_8710 {
    public static final class_8710.class_9154<MelvaVoRequestPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("melvavo", "request_v4"));

    /**
     * Getter pairs run in wire order and must match the constructor's parameter order. Each string
     * field gets its own numeric argument (64, 32, 256), and both int fields share one codec.
     * Reordering or resizing a pair changes the wire layout for the other side.
     */
    public static final class_9139<class_9129, MelvaVoRequestPayload> STREAM_CODEC =
            class_9139.method_56906(
                    class_9135.method_56364(64),
                    MelvaVoRequestPayload::requestId,
                    class_9135.method_56364(32),
                    MelvaVoRequestPayload::requestType,
                    class_9135.method_56364(256),
                    MelvaVoRequestPayload::query,
                    class_9135.field_48550,
                    MelvaVoRequestPayload::page,
                    class_9135.field_48550,
                    MelvaVoRequestPayload::pageSize,
                    MelvaVoRequestPayload::new
            );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
