// Stand-in host (not a NeoForge type): the payload registry and the connection hook behind the stand-in
// NeoForge 21.1 networking (PayloadRegistrar, PacketDistributor). Payload types are the intermediary class_8710.
package standin.neoforge;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NeoNetwork {
    private static final Map<class_8710.class_9154<?>, Registration<?>> REGISTRATIONS = new LinkedHashMap<>();
    private static volatile Connection connection;

    private NeoNetwork() {
    }

    /** Which way a payload travels. */
    public enum Flow {
        /** client -> server (playToServer) */
        SERVERBOUND,
        /** server -> client (playToClient) */
        CLIENTBOUND
    }

    /** One registered payload type: its codec and handler, the way it travels and its registrar's settings. */
    public record Registration<T extends class_8710>(class_8710.class_9154<T> type,
            class_9139<? super class_9129, T> codec, IPayloadHandler<T> handler, Flow flow, String version,
            boolean optional) {

        /** Writes {@code payload} (of this type) into {@code buffer} with the codec. */
        @SuppressWarnings("unchecked")
        public void encode(class_9129 buffer, class_8710 payload) {
            codec.encode(buffer, (T) payload);
        }

        /** Reads one payload of this type from {@code buffer} with the codec. */
        public T decode(class_9129 buffer) {
            return codec.decode(buffer);
        }

        /** Runs the mod's handler (the transport calls it on the receiving side's thread). */
        @SuppressWarnings("unchecked")
        public void handle(class_8710 payload, IPayloadContext context) {
            handler.handle((T) payload, context);
        }
    }

    /** The launcher's transport between the client and the integrated server. */
    public interface Connection {
        void sendToServer(class_8710 payload);

        void sendToPlayer(ServerPlayer player, class_8710 payload);
    }

    /** Adds a payload type; a type can be registered once only. */
    public static synchronized void register(Registration<?> registration) {
        if (REGISTRATIONS.containsKey(registration.type())) {
            throw new IllegalStateException("Payload type " + registration.type() + " is already registered");
        }
        REGISTRATIONS.put(registration.type(), registration);
    }

    /** The registration of a payload type, if any. */
    public static synchronized Optional<Registration<?>> find(class_8710.class_9154<?> type) {
        return Optional.ofNullable(REGISTRATIONS.get(type));
    }

    /** All registrations, in registration order. */
    public static synchronized List<Registration<?>> registrations() {
        return List.copyOf(REGISTRATIONS.values());
    }

    /** Forgets every registration (a fresh game). */
    public static synchronized void clear() {
        REGISTRATIONS.clear();
    }

    /** Sets (or with null removes) the live connection. */
    public static void setConnection(Connection live) {
        connection = live;
    }

    /** The live connection, or null when there is none. */
    public static Connection connection() {
        return connection;
    }
}
