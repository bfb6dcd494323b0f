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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GamePacks implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("Pack repository (stand-in)");

    private final List<LoaderMode.GameMod> mods;
    private final Path datapacks;
    private final Map<Path, FileSystem> zips = new HashMap<>();

    GamePacks(List<LoaderMode.GameMod> mods, Path datapacks) {
        this.mods = List.copyOf(mods);
        this.datapacks = datapacks;
    }

    /** A repository with the host's two sources (the mods may add theirs). */
    class_3283 repository() {
        return new class_3283(this::modPacks, this::worldPacks);
    }

    /**
     * The first selection, bottom to top: the mods' packs in load order, the world's datapacks by name, then the
     * other available packs.
     */
    List<String> initialSelection(class_3283 repository) {
        Set<String> order = new LinkedHashSet<>();
        Set<String> available = Set.copyOf(repository.method_29206());
        for (LoaderMode.GameMod mod : mods) {
            if (available.contains(mod.id())) {
                order.add(mod.id());
            }
        }
        available.stream().filter(id -> id.startsWith("file/")).sorted().forEach(order::add);
        order.addAll(repository.method_29206());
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

    /** A mod's own resources form a pack named after the mod, as Fabric names mod resource packs. */
    private void modPacks(Consumer<class_3288> consumer) {
        for (LoaderMode.GameMod mod : mods) {
            if (!mod.roots().isEmpty()) {
                consumer.accept(class_3288.hostPack(info(mod.id(), mod.name()), new class_3259.class_8619(mod.roots().get(0)),
                        class_3264.field_14190, new class_9225(true, class_3288.class_3289.field_14281, false), mod.name()));
            }
        }
    }

    /** Each folder or zip in {@code <world>/datapacks} with a pack.mcmeta is the pack {@code file/<name>}. */
    private synchronized void worldPacks(Consumer<class_3288> consumer) {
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
            if (root == null) {
                continue;
            }
            class_3288 pack = class_3288.method_45275(info("file/" + name, name), new class_3259.class_8619(root),
                    class_3264.field_14190, new class_9225(false, class_3288.class_3289.field_14280, false));
            if (pack != null) {
                consumer.accept(pack);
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
