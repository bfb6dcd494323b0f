// Stand-in for Fabric API (Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/** host side: the two play-phase payload type registries. */
final class PayloadTypes<B extends class_2540> implements PayloadTypeRegistry<B> {
    static final PayloadTypes<class_9129> PLAY_C2S = new PayloadTypes<>("client-to-server");
    static final PayloadTypes<class_9129> PLAY_S2C = new PayloadTypes<>("server-to-client");

    private final String direction;
    private final Map<class_8710.class_9154<?>, class_8710.class_9155<? super B, ? extends class_8710>> types =
            new ConcurrentHashMap<>();

    private PayloadTypes(String direction) {
        this.direction = direction;
    }

    @Override
    public <T extends class_8710> class_8710.class_9155<? super B, T> register(class_8710.class_9154<T> id,
            class_9139<? super B, T> codec) {
        Objects.requireNonNull(codec, "codec");
        class_8710.class_9155<? super B, T> type = new class_8710.class_9155<>(id, codec);
        if (types.putIfAbsent(id, type) != null) {
            throw new IllegalArgumentException("Payload type " + id.id() + " is already registered (" + direction + ")");
        }
        return type;
    }

    @Override
    public class_8710.class_9155<? super B, ? extends class_8710> get(class_8710.class_9154<?> id) {
        return types.get(id);
    }
}
