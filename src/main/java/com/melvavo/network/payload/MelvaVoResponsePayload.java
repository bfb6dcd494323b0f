/*
 * The reply counterpart of the request payload. It echoes requestId and page, adds responseType
 * and status, and carries its body as one JSON string. STREAM_CODEC writes the five fields in
 * declaration order and rebuilds the record through the canonical constructor.
 */
package com.melvavo.network.payload;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record MelvaVoResponsePayload(
        String requestId,
        String responseType,
        String status,
        int page,
        String json
) implements class_8710 {
    /**
     * Shared between the json field's codec and any code that sizes a body. At 900000 it is far
     * above the 64 and 32 used for the other string fields, and a response whose json is longer
     * falls outside what the codec is built with.
     */
    public static final int MAX_JSON_LENGTH = 900000;
    public static final class_8710.class_9154<MelvaVoResponsePayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("melvavo", "response_v4"));

    public static final class_9139<class_9129, MelvaVoResponsePayload> STREAM_CODEC =
            class_9139.method_56906(
                    class_9135.method_56364(64),
                    MelvaVoResponsePayload::requestId,
                    class_9135.method_56364(32),
                    MelvaVoResponsePayload::responseType,
                    class_9135.method_56364(64),
                    MelvaVoResponsePayload::status,
                    class_9135.field_48550,
                    MelvaVoResponsePayload::page,
                    class_9135.method_56364(MAX_JSON_LENGTH),
                    MelvaVoResponsePayload::json,
                    MelvaVoResponsePayload::new
            );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
