// Stand-in for Fabric API (Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_8710;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/** The client's side of play-phase payloads: receivers of server payloads, sending to the server. */
public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile Connection connection;

    private ClientPlayNetworking() {
    }

    /**
     * Sets the receiver of a server-to-client payload id (its type must be registered in
     * PayloadTypeRegistry.playS2C()); false when the id already has one.
     */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
            PlayPayloadHandler<T> handler) {
        Objects.requireNonNull(handler, "handler");
        if (PayloadTypeRegistry.playS2C().get(type) == null) {
            throw new IllegalArgumentException("Cannot register a receiver for " + type.id()
                    + ": no server-to-client payload type is registered under that id");
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Whether the connected server accepts payloads of this id; false when not connected. */
    public static boolean canSend(class_8710.class_9154<?> type) {
        Connection current = connection;
        return current != null && current.canSend(type);
    }

    /** Sends the payload to the server. */
    public static void send(class_8710 payload) {
        Connection current = connection;
        if (current == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        current.send(payload);
    }

    /** host side: the transport to the server, or null when the client is not connected. */
    public static void setConnection(Connection connection) {
        ClientPlayNetworking.connection = connection;
    }

    /** host side: whether a receiver is registered for the id. */
    public static boolean hasReceiver(class_8710.class_9154<?> type) {
        return RECEIVERS.containsKey(type);
    }

    /** host side: runs the receiver of a decoded server payload; false when its id has no receiver. */
    @SuppressWarnings("unchecked")
    public static boolean receive(class_8710 payload, Context context) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479());
        if (handler == null) {
            return false;
        }
        // Runs the receiver on the calling thread; Fabric runs it on the client's main thread.
        handler.receive(payload, context);
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /** What a receiver knows about a received payload (MelvaVo uses none of it). */
    public interface Context {
    }

    /** host side: the launcher's transport to the server. */
    public interface Connection {
        boolean canSend(class_8710.class_9154<?> type);

        void send(class_8710 payload);
    }
}
