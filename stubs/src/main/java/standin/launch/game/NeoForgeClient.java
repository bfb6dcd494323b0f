// Stand-in host (not a Minecraft or loader type): part of the stand-in host's launcher, game side. It plays NeoForge
// on the client: the client's mod-bus events (key mappings, resource pack finders), routes keys to the key mappings,
// posts the client tick and logout events, and carries the payloads registered with PayloadRegistrar between the
// client and the integrated server through their codecs (the same encode/decode and thread hand-off as Fabric's).
package standin.launch.game;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.client.KeyMapping;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import standin.neoforge.NeoNetwork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class NeoForgeClient implements LoaderMode.ClientSide {
    private static final Logger LOGGER = LoggerFactory.getLogger("NeoForge (stand-in)");

    private final NeoForgeMode mode;
    private List<KeyMapping> keyMappings = List.of();
    private PackRepository resourcePacks;

    NeoForgeClient(NeoForgeMode mode) {
        this.mode = mode;
    }

    /** The client's mod-bus events: the key mappings, and the resource pack finders (the client's pack repository). */
    @Override
    public void initialize(class_310 client) {
        keyMappings = mode.postOnModBuses(new RegisterKeyMappingsEvent()).getKeyMappings();
        AddPackFindersEvent assets = mode.postOnModBuses(new AddPackFindersEvent(PackType.CLIENT_RESOURCES));
        resourcePacks = new PackRepository();
        assets.getRepositorySources().forEach(resourcePacks::addSource);
        resourcePacks.reload();
        resourcePacks.setSelected(resourcePacks.getAvailablePacks().stream().map(Pack::getId).toList());
        LOGGER.info("Resource packs from the mods' pack finders: {}", String.join(", ", resourcePacks.getSelectedIds()));
    }

    @Override
    public List<KeyMapping> keyBindings() {
        return keyMappings;
    }

    /**
     * The connection behind PacketDistributor: a payload must be registered for its direction; it is encoded with
     * its codec, decoded on the other side and handled on that side's thread.
     */
    @Override
    public void connect(class_310 client, MinecraftServer server, ServerPlayer player) {
        Player localPlayer = new Player() { };
        IPayloadContext onServer = () -> player;
        IPayloadContext onClient = () -> localPlayer;
        NeoNetwork.setConnection(new NeoNetwork.Connection() {
            @Override
            public void sendToServer(class_8710 payload) {
                NeoNetwork.Registration<?> registration = registered(payload, NeoNetwork.Flow.SERVERBOUND);
                byte[] bytes = GameClient.encode(registration.codec(), payload);
                server.execute(() -> registration.handle(GameClient.decode(registration.codec(), bytes), onServer));
            }

            @Override
            public void sendToPlayer(ServerPlayer target, class_8710 payload) {
                // Only the one connected player can be a target here; any other player throws,
                // whereas NeoForge sends the payload to that player's own connection.
                if (target != player) {
                    throw new IllegalArgumentException("Not a connected player: " + target);
                }
                NeoNetwork.Registration<?> registration = registered(payload, NeoNetwork.Flow.CLIENTBOUND);
                byte[] bytes = GameClient.encode(registration.codec(), payload);
                client.execute(() -> registration.handle(GameClient.decode(registration.codec(), bytes), onClient));
            }
        });
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    private static NeoNetwork.Registration<?> registered(class_8710 payload, NeoNetwork.Flow flow) {
        NeoNetwork.Registration<?> registration = NeoNetwork.find(payload.method_56479()).orElse(null);
        if (registration == null || registration.flow() != flow) {
            throw new IllegalArgumentException("Payload " + payload.method_56479().id() + " is not registered "
                    + (flow == NeoNetwork.Flow.SERVERBOUND ? "to the server" : "to the client"));
        }
        return registration;
    }

    @Override
    public void tickEnd(class_310 client) {
        // Only ClientTickEvent.Post is posted. ClientTickEvent.Pre never fires here, unlike in
        // NeoForge, which posts it at the start of every client tick.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @Override
    public void disconnect(class_310 client) {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        NeoNetwork.setConnection(null);
    }
}
