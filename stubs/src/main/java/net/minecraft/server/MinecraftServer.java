// Stand-in for Minecraft 1.21.1 (net.minecraft.server.MinecraftServer, the same name in intermediary and Mojang names):
// only what MelvaVo calls, with both member sets (Fabric's intermediary names and NeoForge's Mojang names).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import com.mojang.authlib.GameProfile;

import net.minecraft.class_1863;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3283;
import net.minecraft.class_3300;
import net.minecraft.class_3738;
import net.minecraft.class_4093;
import net.minecraft.class_5218;
import net.minecraft.class_5455;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.LevelResource;

import standin.registry.StandinRegistryManager;
import standin.server.StandinResourceManager;

/**
 * The server: a task queue on the server thread (class_1255) plus the state the host fills in through the
 * host-side setters: recipes, resources, registries and packs (intermediary and Mojang types), the world
 * directory, the levels, the players, the singleplayer owner, the sink for player command feedback and the
 * data reload. class_1132 is the concrete server the host creates.
 */
public class MinecraftServer extends class_4093<class_3738> {
    private volatile class_1863 recipeManager = new class_1863();
    private volatile class_3300 resourceManager = new StandinResourceManager();
    private volatile class_5455.class_6890 registryManager = new StandinRegistryManager(List.of());
    private volatile class_3283 packRepository = new class_3283();

    // Mojang-typed twins; null until the host sets them (NeoForge runs).
    private volatile RecipeManager mojangRecipeManager;
    private volatile ResourceManager mojangResourceManager;
    private volatile RegistryAccess.Frozen mojangRegistryAccess;
    private volatile PackRepository mojangPackRepository;

    private volatile Path worldDirectory;
    private final List<class_3218> levels = new CopyOnWriteArrayList<>();
    private final List<class_3222> players = new CopyOnWriteArrayList<>();
    private volatile GameProfile hostProfile;
    private volatile Consumer<class_2561> playerFeedbackSink = text -> { };
    private volatile Function<Collection<String>, CompletableFuture<Void>> reloadHandler;

    protected MinecraftServer() {
    }

    // ---- intermediary names (Fabric) ----

    /** getCurrentPlayerCount */
    public int method_3788() {
        return players.size();
    }

    /** getWorlds */
    public Iterable<class_3218> method_3738() {
        return Collections.unmodifiableList(levels);
    }

    /** getRecipeManager */
    public class_1863 method_3772() {
        return recipeManager;
    }

    /** getDataPackManager */
    public class_3283 method_3836() {
        return packRepository;
    }

    /** isHost: whether the profile is the singleplayer owner's. */
    public boolean method_19466(GameProfile profile) {
        GameProfile host = hostProfile;
        // Compares whole profiles with equals, while the game's integrated server compares names
        // ignoring case.
        return host != null && host.equals(profile);
    }

    /** getSavePath: the place in the world directory. */
    public Path method_27050(class_5218 resource) {
        return worldDirectory().resolve(resource.relativePath()).normalize();
    }

    /**
     * reloadResources: records the selection in the pack repository, then runs the host's data reload
     * (done at once when the host set none).
     */
    public CompletableFuture<Void> method_29439(Collection<String> selectedIds) {
        List<String> selection = List.copyOf(selectedIds);
        packRepository.setSelected(selection);
        Function<Collection<String>, CompletableFuture<Void>> handler = reloadHandler;
        // With no handler set, nothing reloads and the future completes at once, while the game
        // always reloads its data.
        if (handler == null) {
            return CompletableFuture.completedFuture(null);
        }
        try {
            return handler.apply(selection);
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }

    /** getRegistryManager */
    public class_5455.class_6890 method_30611() {
        return registryManager;
    }

    /** getResourceManager */
    public class_3300 method_34864() {
        return resourceManager;
    }

    // ---- Mojang names (NeoForge) ----

    public RecipeManager getRecipeManager() {
        // This and the other three Mojang-named getters give null until the host sets them, while
        // the game's server never does.
        return mojangRecipeManager;
    }

    public ResourceManager getResourceManager() {
        return mojangResourceManager;
    }

    public RegistryAccess.Frozen registryAccess() {
        return mojangRegistryAccess;
    }

    public PackRepository getPackRepository() {
        return mojangPackRepository;
    }

    /** The place in the world directory (LevelResource has ROOT only, the twin of class_5218.field_24188). */
    public Path getWorldPath(LevelResource resource) {
        // Any resource but ROOT throws here, while the game resolves every LevelResource.
        if (resource != LevelResource.ROOT) {
            throw new IllegalArgumentException("Unknown level resource: " + resource);
        }
        return method_27050(class_5218.field_24188);
    }

    public boolean isSameThread() {
        return method_18854();
    }

    /** The same reload as method_29439. */
    public CompletableFuture<Void> reloadResources(Collection<String> selectedIds) {
        return method_29439(selectedIds);
    }

    // ---- host side ----

    // host side
    public void setRecipeManager(class_1863 manager) {
        this.recipeManager = Objects.requireNonNull(manager, "manager");
    }

    // host side
    public void setResourceManager(class_3300 manager) {
        this.resourceManager = Objects.requireNonNull(manager, "manager");
    }

    // host side
    public void setRegistryManager(class_5455.class_6890 manager) {
        this.registryManager = Objects.requireNonNull(manager, "manager");
    }

    // host side
    public void setPackRepository(class_3283 repository) {
        this.packRepository = Objects.requireNonNull(repository, "repository");
    }

    // host side
    public void setMojangRecipeManager(RecipeManager manager) {
        this.mojangRecipeManager = manager;
    }

    // host side
    public void setMojangResourceManager(ResourceManager manager) {
        this.mojangResourceManager = manager;
    }

    // host side
    public void setMojangRegistryAccess(RegistryAccess.Frozen access) {
        this.mojangRegistryAccess = access;
    }

    // host side
    public void setMojangPackRepository(PackRepository repository) {
        this.mojangPackRepository = repository;
    }

    // host side: the world's directory (the root that method_27050 / getWorldPath resolve against).
    public void setWorldDirectory(Path directory) {
        this.worldDirectory = Objects.requireNonNull(directory, "directory");
    }

    // host side
    public Path worldDirectory() {
        Path directory = worldDirectory;
        if (directory == null) {
            throw new IllegalStateException("The host has not set the world directory");
        }
        return directory;
    }

    // host side: the live list of levels (dimensions).
    public List<class_3218> levels() {
        return levels;
    }

    // host side: the live list of connected players.
    public List<class_3222> players() {
        return players;
    }

    // host side: the singleplayer owner's profile (null on a server without one).
    public void setHostProfile(GameProfile profile) {
        this.hostProfile = profile;
    }

    // host side: where command feedback to players goes.
    public void setPlayerFeedbackSink(Consumer<class_2561> sink) {
        this.playerFeedbackSink = Objects.requireNonNull(sink, "sink");
    }

    // host side
    public Consumer<class_2561> playerFeedbackSink() {
        return playerFeedbackSink;
    }

    // host side: the data reload behind method_29439 / reloadResources; it gets the selected pack ids.
    public void setReloadHandler(Function<Collection<String>, CompletableFuture<Void>> handler) {
        this.reloadHandler = handler;
    }
}
