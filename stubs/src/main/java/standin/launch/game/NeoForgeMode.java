// Stand-in host (not a Minecraft or loader type): part of the stand-in host's launcher, game side. It plays FML and
// NeoForge: reads each mod's META-INF/neoforge.mods.toml, installs the ModList, constructs the @Mod classes with
// their mod event bus, and posts the mod-bus and NeoForge.EVENT_BUS events.
package standin.launch.game;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import com.mojang.brigadier.CommandDispatcher;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.class_2168;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import standin.neoforge.HostModContainer;
import standin.neoforge.HostModInfo;
import standin.neoforge.NeoEnvironment;

final class NeoForgeMode implements LoaderMode {
    private static final Logger LOGGER = LoggerFactory.getLogger("NeoForge (stand-in)");
    static final String NEOFORGE_VERSION = "21.1.90";
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";

    private final ModFiles modFiles = new ModFiles();
    private final List<HostModContainer> containers = new ArrayList<>();
    private final List<ModClass> modClasses = new ArrayList<>();
    private String previousUserDir;

    /** An @Mod class found in a class path mod: its name, mod id and the sides it is constructed on. */
    private record ModClass(String className, String modId, List<Dist> dists) {
    }

    @Override
    public List<GameMod> loadMods(Path gameDir) throws IOException {
        // The game runs with its directory as working directory (NeoForgePlatformAdapter reads user.dir).
        previousUserDir = System.getProperty("user.dir");
        System.setProperty("user.dir", gameDir.toString());
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            // The real event bus logs through log4j-api: its plain console logger, as no log4j-core is on the path.
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        FMLPaths.GAMEDIR.set(gameDir);
        FMLPaths.CONFIGDIR.set(gameDir.resolve("config"));
        Map<String, HostModContainer> byId = new LinkedHashMap<>();
        List<GameMod> mods = new ArrayList<>();
        for (ModFiles.ModFile file : modFiles.find(gameDir, MODS_TOML, "NeoForge", LOGGER)) {
            add(file.origin(), file.root(), file.onClassPath(), byId, mods);
        }
        builtin(byId, mods, "minecraft", "Minecraft", "1.21.1");
        builtin(byId, mods, "neoforge", "NeoForge", NEOFORGE_VERSION);
        builtin(byId, mods, "java", "Java " + System.getProperty("java.specification.version"),
                System.getProperty("java.specification.version"));
        containers.addAll(byId.values());
        ModList.install(containers);
        LOGGER.info("Loading {} mods: {}", byId.size(), String.join(", ", byId.keySet()));
        return mods;
    }

    /** Reads a mod file's neoforge.mods.toml and adds a container per [[mods]] entry; a taken mod id is skipped. */
    private void add(Path origin, Path root, boolean onClassPath, Map<String, HostModContainer> byId,
                     List<GameMod> mods) throws IOException {
        List<HostModInfo> infos;
        try {
            infos = HostModInfo.readModsToml(root.resolve(MODS_TOML), new HostModInfo.ModFile(origin), jarVersion(root));
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Skipping {}: unreadable {} ({})", origin, MODS_TOML, exception.getMessage());
            return;
        }
        boolean first = true;
        for (HostModInfo info : infos) {
            if (byId.containsKey(info.getModId())) {
                LOGGER.error("Skipping mod {} of {}: duplicate mod id", info.getModId(), origin);
                continue;
            }
            byId.put(info.getModId(), new HostModContainer(info, BusBuilder.builder().build()));
            // A mod file is one resource pack, named after its first mod.
            mods.add(new GameMod(info.getModId(), info.getDisplayName(), first ? List.of(root) : List.of()));
            first = false;
        }
        if (infos.isEmpty()) {
            return;
        }
        List<ModClass> found = modClasses(root);
        // Mods from the mods folder still get a container and a resource pack, but their classes
        // are never loaded or constructed, whereas FML loads and constructs the @Mod classes of
        // every mod file it accepts.
        if (onClassPath) {
            modClasses.addAll(found); // their mixin configs are registered by the launcher's boot part
        } else if (!found.isEmpty() || infos.get(0).getConfig().getConfigElement("mixins").isPresent()) {
            LOGGER.warn("Mod {}: code from {}/ is not loaded by the stand-in host (@Mod classes and mixins skipped)",
                    infos.get(0).getModId(), origin.getParent().getFileName());
        }
    }

    private static void builtin(Map<String, HostModContainer> byId, List<GameMod> mods, String id, String name,
                                String version) {
        if (byId.containsKey(id)) {
            return;
        }
        HostModInfo info = new HostModInfo(null, id, name, "", new DefaultArtifactVersion(version), List.of(),
                new HostModInfo.Configurable(List.of()));
        byId.put(id, new HostModContainer(info, null));
        mods.add(new GameMod(id, name, List.of()));
    }

    /** The classes of a mod file annotated @Mod, found in their class files as FML's scan finds them. */
    private static List<ModClass> modClasses(Path root) throws IOException {
        List<Path> classFiles;
        try (Stream<Path> walk = Files.walk(root)) {
            classFiles = walk.filter(file -> file.toString().endsWith(".class")).sorted().toList();
        }
        List<ModClass> found = new ArrayList<>();
        for (Path file : classFiles) {
            String[] modId = new String[1];
            List<Dist> dists = new ArrayList<>();
            new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals(MOD_ANNOTATION)) {
                        return null;
                    }
                    modId[0] = "";
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if ("value".equals(name)) {
                                modId[0] = value.toString();
                            }
                        }

                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return !"dist".equals(name) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visitEnum(String ignored, String descriptor, String value) {
                                    dists.add(Dist.valueOf(value));
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            if (modId[0] != null) {
                String relative = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                found.add(new ModClass(relative.substring(0, relative.length() - ".class".length()), modId[0],
                        dists.isEmpty() ? List.of(Dist.values()) : List.copyOf(dists)));
            }
        }
        return found;
    }

    /** The jar's Implementation-Version (what "${file.jarVersion}" stands for), or null. */
    private static String jarVersion(Path root) throws IOException {
        Path manifest = root.resolve("META-INF/MANIFEST.MF");
        if (!Files.isRegularFile(manifest)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(manifest)) {
            return new Manifest(in).getMainAttributes().getValue("Implementation-Version");
        }
    }

    @Override
    public Map<String, Set<String>> registerBuiltins(Map<String, Set<String>> entries) {
        MojangContent.registerBuiltins(entries);
        return MojangContent.builtinIds();
    }

    /**
     * Constructs the @Mod classes for this side (the launcher runs the client with its integrated server, so the
     * side is CLIENT), then posts the common mod-bus event of the start: payload registration.
     */
    @Override
    public void initialize() {
        Dist dist = NeoEnvironment.dist();
        for (ModClass modClass : modClasses) {
            if (modClass.dists().contains(dist)) {
                construct(modClass, dist);
            }
        }
        // Payload registration is the only loading event posted here; FML's other loading stages,
        // such as RegisterEvent and FMLCommonSetupEvent, never reach the mod buses.
        postOnModBuses(new RegisterPayloadHandlersEvent());
    }

    /** The client's part: its mod-bus events, key mappings, client events and the payload connection. */
    @Override
    public LoaderMode.ClientSide client() {
        return NeoEnvironment.dist() == Dist.CLIENT ? new NeoForgeClient(this) : null;
    }

    /** FML's construction: the public constructor's parameters get the mod bus, the container and the side. */
    private void construct(ModClass modClass, Dist dist) {
        HostModContainer container = containers.stream()
                .filter(candidate -> candidate.getModInfo().getModId().equals(modClass.modId())).findFirst()
                .orElseThrow(() -> new IllegalStateException("@Mod(\"" + modClass.modId() + "\") on "
                        + modClass.className() + " names no mod of its neoforge.mods.toml"));
        try {
            Constructor<?> constructor = Class.forName(modClass.className(), true, NeoForgeMode.class.getClassLoader())
                    .getConstructors()[0];
            Class<?>[] types = constructor.getParameterTypes();
            Object[] arguments = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                arguments[i] = types[i] == IEventBus.class ? container.getEventBus()
                        : types[i] == Dist.class ? dist
                        : types[i].isInstance(container) ? container : unsupported(modClass, types[i]);
            }
            constructor.newInstance(arguments);
        } catch (InvocationTargetException exception) {
            throw new IllegalStateException("Failed to create mod instance " + modClass.className(), exception.getCause());
        } catch (ReflectiveOperationException | ArrayIndexOutOfBoundsException exception) {
            throw new IllegalStateException("Cannot construct the @Mod class " + modClass.className(), exception);
        }
    }

    private static Object unsupported(ModClass modClass, Class<?> type) {
        throw new IllegalStateException("@Mod class " + modClass.className() + ": unsupported constructor argument " + type);
    }

    /** Posts one event to the bus of every mod that has one, in load order. */
    <T extends Event> T postOnModBuses(T event) {
        for (HostModContainer container : containers) {
            if (container.getEventBus() != null) {
                container.getEventBus().post(event);
            }
        }
        return event;
    }

    /** The server's pack repository: the mod packs, the world's datapacks and the mods' SERVER_DATA pack finders. */
    @Override
    public void installPacks(MinecraftServer server, GamePacks packs) {
        AddPackFindersEvent data = postOnModBuses(new AddPackFindersEvent(PackType.SERVER_DATA));
        PackRepository repository = packs.mojangRepository(data.getRepositorySources());
        repository.reload();
        repository.setSelected(packs.initialSelection(
                repository.getAvailablePacks().stream().map(pack -> pack.getId()).toList(), "mod/"));
        server.setMojangPackRepository(repository);
    }

    @Override
    public List<ContentReader.Pack> selectPacks(MinecraftServer server, Collection<String> ids) {
        PackRepository repository = server.getPackRepository();
        if (ids != null) {
            repository.reload();
            repository.setSelected(ids);
        }
        return GamePacks.selected(repository);
    }

    @Override
    public void applyContent(MinecraftServer server, ContentReader.Content content) {
        MojangContent.apply(server, content);
    }

    @Override
    public void registerCommands(CommandDispatcher<class_2168> dispatcher) {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    @Override
    public void serverStarting(MinecraftServer server) {
        // Only the current server is recorded; NeoForge would also post ServerAboutToStartEvent
        // and ServerStartingEvent at this point, so mods listening for those events get nothing.
        ServerLifecycleHooks.setCurrentServer(server);
    }

    @Override
    public void serverStarted(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    @Override
    public void tickStart(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
    }

    @Override
    public void tickEnd(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    @Override
    public void serverStopped(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** Releases the jars and gives the JVM its working directory back. */
    @Override
    public void close() {
        modFiles.close();
        if (previousUserDir != null) {
            System.setProperty("user.dir", previousUserDir);
            previousUserDir = null;
        }
    }
}
