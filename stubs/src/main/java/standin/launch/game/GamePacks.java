// Stand-in host (not a Minecraft or loader type): part of the stand-in host's launcher, game side. The data pack
// sources of the server's pack repository: one pack per mod with files, and the world's datapacks/ folder.
package standin.launch.game;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.class_2561;
import net.minecraft.class_3259;
import net.minecraft.class_3264;
import net.minecraft.class_3283;
import net.minecraft.class_3288;
import net.minecraft.class_5352;
import net.minecraft.class_9224;
import net.minecraft.class_9225;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GamePacks implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("Pack repository (stand-in)");
    /** The data pack format of Minecraft 1.21.1, which a mod's own resources count as. */
    private static final int DATA_PACK_FORMAT = 48;

    private final List<LoaderMode.GameMod> mods;
    private final Path datapacks;
    private final Map<Path, FileSystem> zips = new HashMap<>();

    GamePacks(List<LoaderMode.GameMod> mods, Path datapacks) {
        this.mods = List.copyOf(mods);
        this.datapacks = datapacks;
    }

    /** A pack the host's sources find: a mod's own resources (no pack.mcmeta needed) or a world datapack. */
    private record Found(String id, String title, Path root, boolean mod) {
    }

    /** A repository (intermediary names) with the host's two sources (the mods may add theirs). */
    class_3283 repository() {
        return new class_3283(consumer -> modPacks("", found -> consumer.accept(class_3288.hostPack(
                        info(found.id(), found.title()), new class_3259.class_8619(found.root()), class_3264.field_14190,
                        new class_9225(true, class_3288.class_3289.field_14281, false), found.title()))),
                consumer -> worldPacks(found -> {
                    class_3288 pack = class_3288.method_45275(info(found.id(), found.title()),
                            new class_3259.class_8619(found.root()), class_3264.field_14190,
                            new class_9225(false, class_3288.class_3289.field_14280, false));
                    if (pack != null) {
                        consumer.accept(pack);
                    }
                }));
    }

    /**
     * A repository (Mojang names) with the host's two sources, mod packs named {@code mod/<modid>} as NeoForge
     * names them, then the given sources (the mods' pack finders).
     */
    PackRepository mojangRepository(List<RepositorySource> modSources) {
        PackRepository repository = new PackRepository();
        repository.addSource(consumer -> modPacks("mod/", found -> consumer.accept(new Pack(location(found),
                new PathPackResources.PathResourcesSupplier(found.root()), PackType.SERVER_DATA,
                new PackSelectionConfig(true, Pack.Position.BOTTOM, false), found.title(), DATA_PACK_FORMAT))));
        repository.addSource(consumer -> worldPacks(found -> {
            Pack pack = Pack.readMetaAndCreate(location(found), new PathPackResources.PathResourcesSupplier(found.root()),
                    PackType.SERVER_DATA, new PackSelectionConfig(false, Pack.Position.TOP, false));
            if (pack != null) {
                consumer.accept(pack);
            } else {
                LOGGER.warn("Missing or invalid metadata in pack {}", found.id());
            }
        }));
        modSources.forEach(repository::addSource);
        return repository;
    }

    /**
     * The first selection, bottom to top: the mods' packs in load order, the world's datapacks by name, then the
     * other available packs. {@code modPrefix} is the loader's prefix of mod pack ids.
     */
    List<String> initialSelection(Collection<String> availableIds, String modPrefix) {
        Set<String> order = new LinkedHashSet<>();
        Set<String> available = Set.copyOf(availableIds);
        for (LoaderMode.GameMod mod : mods) {
            if (available.contains(modPrefix + mod.id())) {
                order.add(modPrefix + mod.id());
            }
        }
        available.stream().filter(id -> id.startsWith("file/")).sorted().forEach(order::add);
        order.addAll(availableIds);
        return List.copyOf(order);
    }

    /** The selected packs, bottom first, as ContentReader reads them. */
    static List<ContentReader.Pack> selected(class_3283 repository) {
        List<ContentReader.Pack> packs = new ArrayList<>();
        for (class_3288 pack : repository.selectedPacks()) {
            packs.add(new ContentReader.Pack(pack.id(), pack.factory().path()));
        }
        return packs;
    }

    /** The selected packs of a Mojang-named repository, bottom first. */
    static List<ContentReader.Pack> selected(PackRepository repository) {
        List<ContentReader.Pack> packs = new ArrayList<>();
        for (Pack pack : repository.getSelectedPacks()) {
            packs.add(new ContentReader.Pack(pack.getId(), pack.resources().root()));
        }
        return packs;
    }

    /** A mod's own resources form a pack named after the mod (with the loader's prefix). */
    private void modPacks(String idPrefix, Consumer<Found> consumer) {
        for (LoaderMode.GameMod mod : mods) {
            if (!mod.roots().isEmpty()) {
                consumer.accept(new Found(idPrefix + mod.id(), mod.name(), mod.roots().get(0), true));
            }
        }
    }

    /** Each folder or zip in {@code <world>/datapacks} is the pack {@code file/<name>} (if its pack.mcmeta is valid). */
    private synchronized void worldPacks(Consumer<Found> consumer) {
        if (!Files.isDirectory(datapacks)) {
            return;
        }
        List<Path> entries;
        try (Stream<Path> list = Files.list(datapacks)) {
            entries = list.sorted().toList();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        for (Path entry : entries) {
            String name = entry.getFileName().toString();
            Path root = Files.isDirectory(entry) ? entry : name.endsWith(".zip") ? zipRoot(entry) : null;
            if (root != null) {
                consumer.accept(new Found("file/" + name, name, root, false));
            }
        }
    }

    private Path zipRoot(Path zip) {
        FileSystem fileSystem = zips.get(zip);
        if (fileSystem == null) {
            try {
                fileSystem = FileSystems.newFileSystem(zip);
            } catch (IOException exception) {
                LOGGER.warn("Cannot open datapack {}: {}", zip.getFileName(), exception.toString());
                return null;
            }
            zips.put(zip, fileSystem);
        }
        return fileSystem.getRootDirectories().iterator().next();
    }

    private static class_9224 info(String id, String title) {
        return new class_9224(id, class_2561.method_43470(title), class_5352.field_25348, Optional.empty());
    }

    private static PackLocationInfo location(Found found) {
        return new PackLocationInfo(found.id(), Component.literal(found.title()), PackSource.BUILT_IN, Optional.empty());
    }

    @Override
    public synchronized void close() {
        for (FileSystem fileSystem : zips.values()) {
            try {
                fileSystem.close();
            } catch (IOException ignored) {
                // Nothing left to release.
            }
        }
        zips.clear();
    }
}
