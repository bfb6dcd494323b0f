// Stand-in host (not a Minecraft or loader type): part of the stand-in host's launcher, game side. It plays Fabric
// Loader: reads each mod's fabric.mod.json, installs FabricLoader, runs the entry points and fires Fabric API's events.
package standin.launch.game;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.api.metadata.Person;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3283;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FabricMode implements LoaderMode {
    private static final Logger LOGGER = LoggerFactory.getLogger("Fabric Loader (stand-in)");
    static final String LOADER_VERSION = "0.16.9";
    static final String FABRIC_API_VERSION = "0.116.7+1.21.1";

    private final ModFiles modFiles = new ModFiles();
    private final List<String> mainEntrypoints = new ArrayList<>();
    private final List<String> clientEntrypoints = new ArrayList<>();

    @Override
    public List<GameMod> loadMods(Path gameDir) throws IOException {
        Map<String, ModContainer> containers = new LinkedHashMap<>();
        List<GameMod> mods = new ArrayList<>();
        for (ModFiles.ModFile file : modFiles.find(gameDir, "fabric.mod.json", "Fabric", LOGGER)) {
            add(file.origin(), file.root(), file.onClassPath(), containers, mods);
        }
        builtin(containers, mods, "minecraft", "Minecraft", "1.21.1");
        builtin(containers, mods, "java", "Java " + System.getProperty("java.specification.version"),
                System.getProperty("java.specification.version"));
        builtin(containers, mods, "fabricloader", "Fabric Loader", LOADER_VERSION);
        builtin(containers, mods, "fabric-api", "Fabric API", FABRIC_API_VERSION);
        FabricLoader.install(gameDir, gameDir.resolve("config"), containers.values());
        LOGGER.info("Loading {} mods: {}", containers.size(), String.join(", ", containers.keySet()));
        return mods;
    }

    /** Reads a mod's fabric.mod.json and adds its container; a mod whose id is taken is skipped. */
    private void add(Path origin, Path root, boolean onClassPath, Map<String, ModContainer> containers,
                     List<GameMod> mods) throws IOException {
        JsonObject json;
        try (Reader reader = Files.newBufferedReader(root.resolve("fabric.mod.json"), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException exception) {
            // Fabric Loader stops the launch on a fabric.mod.json it cannot parse; here that mod
            // is only logged and skipped.
            LOGGER.error("Skipping {}: unreadable fabric.mod.json ({})", origin, exception.getMessage());
            return;
        }
        String id = text(json, "id", "");
        // A missing id or a second mod with a taken id also stops Fabric Loader; here the later
        // mod is dropped and the first one found is kept.
        if (id.isEmpty() || containers.containsKey(id)) {
            LOGGER.error("Skipping {}: {}", origin, id.isEmpty() ? "no mod id" : "duplicate mod id " + id);
            return;
        }
        String name = text(json, "name", id);
        List<Person> authors = new ArrayList<>();
        for (JsonElement author : array(json.get("authors"))) {
            authors.add(Person.of(author.isJsonObject() ? text(author.getAsJsonObject(), "name", "") : author.getAsString()));
        }
        List<ModDependency> dependencies = new ArrayList<>();
        for (ModDependency.Kind kind : ModDependency.Kind.values()) {
            JsonElement block = json.get(kind.name().toLowerCase(java.util.Locale.ROOT));
            if (block == null || !block.isJsonObject()) {
                continue;
            }
            for (Map.Entry<String, JsonElement> entry : block.getAsJsonObject().entrySet()) {
                List<String> versions = array(entry.getValue()).stream().map(JsonElement::getAsString).toList();
                try {
                    dependencies.add(ModDependency.of(kind, entry.getKey(), versions));
                } catch (IllegalArgumentException exception) {
                    LOGGER.error("Mod {}: ignoring malformed {} entry {}: {}", id, kind, entry.getKey(), exception.getMessage());
                }
            }
        }
        // Fabric Loader requires the version field, but here a missing version becomes 0.0.0.
        ModMetadata metadata = ModMetadata.of(id, name, Version.parse(text(json, "version", "0.0.0")),
                text(json, "description", ""), authors, dependencies);
        containers.put(id, ModContainer.of(metadata, ModOrigin.of(ModOrigin.Kind.PATH, List.of(origin), null),
                List.of(root), null));
        mods.add(new GameMod(id, name, List.of(root)));
        List<String> configs = new ArrayList<>();
        for (JsonElement mixin : array(json.get("mixins"))) {
            configs.add(mixin.isJsonObject() ? text(mixin.getAsJsonObject(), "config", "") : mixin.getAsString());
        }
        JsonElement entrypoints = json.get("entrypoints");
        List<String> main = entrypoints(entrypoints, "main");
        List<String> client = entrypoints(entrypoints, "client");
        if (onClassPath) {
            mainEntrypoints.addAll(main); // their mixin configs are registered by the launcher's boot part
            clientEntrypoints.addAll(client);
        } else if (!configs.isEmpty() || !main.isEmpty() || !client.isEmpty()) {
            LOGGER.warn("Mod {}: code from {}/ is not loaded by the stand-in host (entry points and mixins skipped)",
                    id, origin.getParent().getFileName());
        }
    }

    /** The class names of one entry point kind ("main", "client") in the "entrypoints" block. */
    private static List<String> entrypoints(JsonElement entrypoints, String kind) {
        List<String> classes = new ArrayList<>();
        if (entrypoints != null && entrypoints.isJsonObject()) {
            for (JsonElement entry : array(entrypoints.getAsJsonObject().get(kind))) {
                // The "adapter" field of an object entry is ignored, so every entry is built as a
                // plain Java class.
                classes.add(entry.isJsonObject() ? text(entry.getAsJsonObject(), "value", "") : entry.getAsString());
            }
        }
        return classes;
    }

    private static void builtin(Map<String, ModContainer> containers, List<GameMod> mods, String id, String name,
                                String version) {
        if (containers.containsKey(id)) {
            return;
        }
        ModMetadata metadata = ModMetadata.of(id, name, Version.parse(version), "", List.of(), List.of());
        containers.put(id, ModContainer.of(metadata, ModOrigin.of(ModOrigin.Kind.UNKNOWN, List.of(), null), List.of(), null));
        mods.add(new GameMod(id, name, List.of()));
    }

    @Override
    public Map<String, Set<String>> registerBuiltins(Map<String, Set<String>> entries) {
        IntermediaryContent.registerBuiltins(entries);
        return IntermediaryContent.builtinIds();
    }

    @Override
    public void initialize() {
        for (String entrypoint : mainEntrypoints) {
            try {
                // Fabric Loader's default adapter also accepts the "Class::member" form, which is
                // not handled here.
                Object instance = Class.forName(entrypoint, true, FabricMode.class.getClassLoader())
                        .getDeclaredConstructor().newInstance();
                ((ModInitializer) instance).onInitialize();
            } catch (ReflectiveOperationException | ClassCastException exception) {
                throw new IllegalStateException("Cannot run the main entry point " + entrypoint, exception);
            }
        }
    }

    @Override
    public void installPacks(MinecraftServer server, GamePacks packs) {
        class_3283 repository = packs.repository();
        repository.method_14445();
        repository.setSelected(packs.initialSelection(repository.method_29206(), ""));
        server.setPackRepository(repository);
    }

    @Override
    public List<ContentReader.Pack> selectPacks(MinecraftServer server, Collection<String> ids) {
        class_3283 repository = server.method_3836();
        if (ids != null) {
            repository.method_14445();
            repository.setSelected(ids);
        }
        return GamePacks.selected(repository);
    }

    @Override
    public void applyContent(MinecraftServer server, ContentReader.Content content) {
        IntermediaryContent.apply(server, content);
    }

    @Override
    public void registerCommands(CommandDispatcher<class_2168> dispatcher) {
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() { },
                class_2170.class_5364.INTEGRATED);
    }

    @Override
    public void serverStarting(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
    }

    @Override
    public void serverStarted(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    @Override
    public void tickStart(MinecraftServer server) {
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
    }

    @Override
    public void tickEnd(MinecraftServer server) {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    @Override
    public void serverStopped(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }

    @Override
    public LoaderMode.ClientSide client() {
        return new FabricClient(clientEntrypoints);
    }

    @Override
    public void close() {
        modFiles.close();
    }

    private static String text(JsonObject json, String key, String fallback) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    /** A JSON array's elements; a single value counts as a one-element array, null as empty. */
    private static List<JsonElement> array(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return List.of();
        }
        if (element.isJsonArray()) {
            List<JsonElement> elements = new ArrayList<>();
            element.getAsJsonArray().forEach(elements::add);
            return elements;
        }
        return List.of(element);
    }
}
