// Stand-in host (not a Minecraft or loader type): part of the stand-in host's launcher, game side. It plays Fabric on
// the client: runs the client entry points, routes keys to the key bindings, fires Fabric API's client events and
// carries the play payloads between the client and the integrated server through their registered codecs.
package standin.launch.game;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FabricClient implements LoaderMode.ClientSide {
    private static final Logger LOGGER = LoggerFactory.getLogger("Fabric networking (stand-in)");

    private final List<String> entrypoints;

    FabricClient(List<String> entrypoints) {
        this.entrypoints = List.copyOf(entrypoints);
    }

    @Override
    public void initialize(class_310 client) {
        for (String entrypoint : entrypoints) {
            try {
                // Only a class with a no-argument constructor works here; Fabric Loader's default
                // adapter also accepts "Class::field" and "Class::method" references, which
                // Class.forName rejects as unknown class names.
                Object instance = Class.forName(entrypoint, true, FabricClient.class.getClassLoader())
                        .getDeclaredConstructor().newInstance();
                ((ClientModInitializer) instance).onInitializeClient();
            } catch (ReflectiveOperationException | ClassCastException exception) {
                throw new IllegalStateException("Cannot run the client entry point " + entrypoint, exception);
            }
        }
    }

    @Override
    public List<class_304> keyBindings() {
        return KeyBindingHelper.getKeyBindings();
    }

    @Override
    public void connect(class_310 client, MinecraftServer server, ServerPlayer player) {
        // Each side may send a payload id that it registered and that the other side has a receiver for.
        ServerPlayNetworking.setConnection(new ServerPlayNetworking.Connection() {
            @Override
            public boolean canSend(class_3222 target, class_8710.class_9154<?> type) {
                return target == player && PayloadTypeRegistry.playS2C().get(type) != null
                        && ClientPlayNetworking.hasReceiver(type);
            }

            @Override
            public void send(class_3222 target, class_8710 payload) {
                if (target != player) {
                    throw new IllegalArgumentException("Not a connected player: " + target);
                }
                var type = registered(PayloadTypeRegistry.playS2C().get(payload.method_56479()), payload);
                byte[] bytes = GameClient.encode(type.codec(), payload);
                client.execute(() -> {
                    class_8710 received = GameClient.decode(type.codec(), bytes);
                    if (!ClientPlayNetworking.receive(received, new ClientPlayNetworking.Context() { })) {
                        LOGGER.warn("Client: no receiver for payload {}", type.id().id());
                    }
                });
            }
        });
        ClientPlayNetworking.setConnection(new ClientPlayNetworking.Connection() {
            @Override
            public boolean canSend(class_8710.class_9154<?> type) {
                return PayloadTypeRegistry.playC2S().get(type) != null && ServerPlayNetworking.hasReceiver(type);
            }

            @Override
            public void send(class_8710 payload) {
                var type = registered(PayloadTypeRegistry.playC2S().get(payload.method_56479()), payload);
                byte[] bytes = GameClient.encode(type.codec(), payload);
                server.execute(() -> {
                    class_8710 received = GameClient.decode(type.codec(), bytes);
                    if (!ServerPlayNetworking.receive(received, () -> player)) {
                        LOGGER.warn("Server: no receiver for payload {}", type.id().id());
                    }
                });
            }
        });
    }

    private static <T> T registered(T type, class_8710 payload) {
        if (type == null) {
            throw new IllegalArgumentException("Unregistered payload type " + payload.method_56479().id());
        }
        return type;
    }

    @Override
    public void tickEnd(class_310 client) {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    @Override
    public void disconnect(class_310 client) {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.method_1562(), client);
        ClientPlayNetworking.setConnection(null);
        ServerPlayNetworking.setConnection(null);
    }
}
