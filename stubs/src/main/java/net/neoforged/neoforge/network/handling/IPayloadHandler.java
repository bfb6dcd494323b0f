// Stand-in for NeoForge 21.1 (IPayloadHandler): only what MelvaVo calls.
// Payloads are the intermediary class_8710 (CustomPacketPayload), which MelvaVo's payload records implement.
package net.neoforged.neoforge.network.handling;

import net.minecraft.class_8710;

@FunctionalInterface
public interface IPayloadHandler<T extends class_8710> {
    void handle(T payload, IPayloadContext context);
}
