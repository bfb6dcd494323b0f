// Stand-in for Minecraft 1.21.1 (Mojang name Player; intermediary twin class_1657): only what MelvaVo calls.
// An interface here, so that IPayloadContext.player() can be tested with `instanceof ServerPlayer`
// (ServerPlayer extends the intermediary class_3222 and implements this).
package net.minecraft.world.entity.player;

public interface Player {
}
