// Stand-in host (not a Minecraft or loader type): part of the stand-in host's launcher, game side (loaded by the
// game class loader). What differs between the loaders; FabricMode is the Fabric one, NeoForgeMode the NeoForge one.
package standin.launch.game;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.class_2168;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The loader's part of a run, called by GameSession in this order. */
interface LoaderMode {
    /** Finds the mods (class path, {@code <game>/mods}, built-in), installs the loader state; load order. */
    List<GameMod> loadMods(Path gameDir) throws IOException;

    /** Registers the built-in registry entries read from the mods' files; returns the ids tags can name. */
    Map<String, Set<String>> registerBuiltins(Map<String, Set<String>> entries);

    /** Runs the mods' common entry points. */
    void initialize();

    /** Gives the server its data pack repository (the host's sources, and the mods'), scanned, first packs selected. */
    void installPacks(MinecraftServer server, GamePacks packs);

    /** Scans the repository again and selects these packs (null: keeps it as it is); the selected packs, bottom first. */
    List<ContentReader.Pack> selectPacks(MinecraftServer server, Collection<String> ids);

    /** Puts loaded content on the server in this loader's names (on the server thread). */
    void applyContent(MinecraftServer server, ContentReader.Content content);

    /** Lets the mods add their commands. */
    void registerCommands(CommandDispatcher<class_2168> dispatcher);

    void serverStarting(MinecraftServer server);

    void serverStarted(MinecraftServer server);

    void tickStart(MinecraftServer server);

    void tickEnd(MinecraftServer server);

    void serverStopped(MinecraftServer server);

    /** Releases what loadMods opened (jar file systems). */
    void close();

    /** The loader's client side (GameSession asks once, for its GameClient); null when this mode runs no client. */
    default ClientSide client() {
        return null;
    }

    /** What differs between the loaders on the client: entry points, key bindings, events, the payload channel. */
    interface ClientSide {
        /** Runs the mods' client entry points (after the common ones), the client existing. */
        void initialize(class_310 client);

        /** The registered key bindings (a KeyMapping is a class_304 too). */
        List<? extends class_304> keyBindings();

        /** Joins the client to the integrated server's player: the payload transport both ways. */
        void connect(class_310 client, MinecraftServer server, ServerPlayer player);

        /** The end of a client tick. */
        void tickEnd(class_310 client);

        /** The client leaves the server (quit): the disconnect event, then the transport is gone. */
        void disconnect(class_310 client);
    }

    static LoaderMode named(String loader) {
        if (loader.equals("fabric")) {
            return new FabricMode();
        }
        if (loader.equals("neoforge")) {
            return new NeoForgeMode();
        }
        throw new IllegalArgumentException("Loader not supported yet: " + loader);
    }

    /** A loaded mod: id, display name and its root folders (empty for a built-in mod without files). */
    record GameMod(String id, String name, List<Path> roots) {
    }
}
