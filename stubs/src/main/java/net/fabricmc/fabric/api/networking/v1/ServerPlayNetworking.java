// Stand-in for Fabric API (Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_3222;
import net.minecraft.class_8710;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/** The server's side of play-phase payloads: receivers of client payloads, sending to a player. */
public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile Connection connection;

    private ServerPlayNetworking() {
    }

    /**
     * Sets the receiver of a client-to-server payload id (its type must be registered in
     * PayloadTypeRegistry.playC2S()); false when the id already has one.
     */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
            PlayPayloadHandler<T> handler) {
        Objects.requireNonNull(handler, "handler");
        if (PayloadTypeRegistry.playC2S().get(type) == null) {
            throw new IllegalArgumentException("Cannot register a receiver for " + type.id()
                    + ": no client-to-server payload type is registered under that id");
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Whether the player's client accepts payloads of this id; false when no client is connected. */
    public static boolean canSend(class_3222 player, class_8710.class_9154<?> type) {
        Connection current = connection;
        return current != null && current.canSend(player, type);
    }

    /** Sends the payload to the player's client. */
    public static void send(class_3222 player, class_8710 payload) {
        Connection current = connection;
        if (current == null) {
            throw new IllegalStateException("Cannot send a payload: the player is not connected");
        }
        current.send(player, payload);
    }

    /** host side: the transport to the connected client, or null when none is connected. */
    public static void setConnection(Connection connection) {
        ServerPlayNetworking.connection = connection;
    }

    /** host side: whether a receiver is registered for the id. */
    public static boolean hasReceiver(class_8710.class_9154<?> type) {
        return RECEIVERS.containsKey(type);
    }

    /** host side: runs the receiver of a decoded client payload; false when its id has no receiver. */
    @SuppressWarnings("unchecked")
    public static boolean receive(class_8710 payload, Context context) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479());
        if (handler == null) {
            return false;
        }
        // Runs the receiver on the calling thread; Fabric runs it on the server thread.
        handler.receive(payload, context);
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /** What a receiver knows about a received payload. */
    public interface Context {
        class_3222 player();
    }

    /** host side: the launcher's transport to the client. */
    public interface Connection {
        boolean canSend(class_3222 player, class_8710.class_9154<?> type);

        void send(class_3222 player, class_8710 payload);
    }
}
