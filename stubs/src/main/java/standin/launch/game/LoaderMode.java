// Stand-in host (not a Minecraft or loader type): part of the stand-in host's launcher, game side (loaded by the
// game class loader). What differs between the loaders; FabricMode is the Fabric one.
package standin.launch.game;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.class_2168;
import net.minecraft.server.MinecraftServer;

/** The loader's part of a run, called by GameSession in this order. */
interface LoaderMode {
    /** Finds the mods (class path, {@code <game>/mods}, built-in), installs the loader state; load order. */
    List<GameMod> loadMods(Path gameDir) throws IOException;

    /** Runs the mods' common entry points. */
    void initialize();

    /** Lets the mods add their commands. */
    void registerCommands(CommandDispatcher<class_2168> dispatcher);

    void serverStarting(MinecraftServer server);

    void serverStarted(MinecraftServer server);

    void tickStart(MinecraftServer server);

    void tickEnd(MinecraftServer server);

    void serverStopped(MinecraftServer server);

    /** Releases what loadMods opened (jar file systems). */
    void close();

    static LoaderMode named(String loader) {
        if (loader.equals("fabric")) {
            return new FabricMode();
        }
        throw new IllegalArgumentException("Loader not supported yet: " + loader);
    }

    /** A loaded mod: id, display name and its root folders (empty for a built-in mod without files). */
    record GameMod(String id, String name, List<Path> roots) {
    }
}
