// Stand-in for NeoForge 21.1 (PayloadRegistrar): only what MelvaVo calls.
// Payload types and codecs are the intermediary class_8710.class_9154 / class_9139 (CustomPacketPayload.Type /
// StreamCodec), with the intermediary class_9129 (RegistryFriendlyByteBuf) as buffer.
package net.neoforged.neoforge.network.registration;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.neoforge.NeoNetwork;

/** Registers payload types of one network version. */
public class PayloadRegistrar {
    private final String version;
    private final boolean optional;

    /** host side */
    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    /** A registrar whose payloads the other side may lack (the connection does not fail without them). */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    public <T extends class_8710> PayloadRegistrar playToServer(class_8710.class_9154<T> type,
            class_9139<? super class_9129, T> codec, IPayloadHandler<T> handler) {
        NeoNetwork.register(new NeoNetwork.Registration<>(type, codec, handler, NeoNetwork.Flow.SERVERBOUND, version, optional));
        return this;
    }

    public <T extends class_8710> PayloadRegistrar playToClient(class_8710.class_9154<T> type,
            class_9139<? super class_9129, T> codec, IPayloadHandler<T> handler) {
        NeoNetwork.register(new NeoNetwork.Registration<>(type, codec, handler, NeoNetwork.Flow.CLIENTBOUND, version, optional));
        return this;
    }
}
