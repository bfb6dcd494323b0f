// Stand-in host (not an FML type): the mod metadata of the stand-in FML 4 / NeoForge 21.1, read from a
// META-INF/neoforge.mods.toml file (or built in code for the built-in containers).
package standin.neoforge;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.apache.maven.artifact.versioning.InvalidVersionSpecificationException;
import org.apache.maven.artifact.versioning.VersionRange;

import net.neoforged.neoforgespi.language.IConfigurable;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * Parses a neoforge.mods.toml with night-config into one immutable mod record per [[mods]] table,
 * attaching that mod's [[dependencies.<modId>]] entries as Maven version ranges and exposing raw
 * keys through a lookup that tries the mod's own table before the file's top level. ModFile acts
 * as both the file info and the file itself. Any parse or value error surfaces as an IOException
 * naming the toml path.
 */
public final class HostModInfo implements IModInfo {
    private final ModFile owningFile;
    private final String modId;
    private final String displayName;
    private final String description;
    private final ArtifactVersion version;
    private final List<Dependency> dependencies;
    private final IConfigurable config;

    public HostModInfo(ModFile owningFile, String modId, String displayName, String description,
            ArtifactVersion version, List<Dependency> dependencies, IConfigurable config) {
        this.owningFile = owningFile;
        this.modId = modId;
        this.displayName = displayName;
        this.description = description;
        this.version = version;
        this.dependencies = List.copyOf(dependencies);
        this.config = config;
    }

    /**
     * Reads every [[mods]] entry of a neoforge.mods.toml with its [[dependencies.<modId>]].
     * {@code jarVersion} replaces "${file.jarVersion}" in a version (as the loader does with the jar's
     * Implementation-Version); null leaves it as written.
     */
    public static List<HostModInfo> readModsToml(Path tomlFile, ModFile owningFile, String jarVersion) throws IOException {
        UnmodifiableConfig toml;
        try (Reader reader = Files.newBufferedReader(tomlFile, StandardCharsets.UTF_8)) {
            toml = new TomlParser().parse(reader);
        } catch (RuntimeException malformed) {
            throw new IOException("Malformed " + tomlFile + ": " + malformed.getMessage(), malformed);
        }
        List<HostModInfo> result = new ArrayList<>();
        for (Object entry : listAt(toml, "mods")) {
            if (!(entry instanceof UnmodifiableConfig mod)) {
                continue;
            }
            String modId = stringAt(mod, "modId", null);
            // The only check on modId here is that it is present and not blank; real FML also
            // rejects ids that do not match its lowercase id pattern, so ids that FML would refuse
            // load in this stub.
            if (modId == null || modId.isBlank()) {
                throw new IOException("A [[mods]] entry without modId in " + tomlFile);
            }
            String versionText = stringAt(mod, "version", "1");
            if (jarVersion != null) {
                versionText = versionText.replace("${file.jarVersion}", jarVersion);
            }
            List<Dependency> dependencies = new ArrayList<>();
            Object dependencyTable = toml.get(List.of("dependencies", modId));
            if (dependencyTable instanceof List<?> list) {
                for (Object raw : list) {
                    if (raw instanceof UnmodifiableConfig dependency) {
                        dependencies.add(readDependency(dependency, tomlFile));
                    }
                }
            }
            result.add(new HostModInfo(owningFile, modId, stringAt(mod, "displayName", modId),
                    stringAt(mod, "description", ""), new DefaultArtifactVersion(versionText), dependencies,
                    new Configurable(List.of(mod, toml))));
        }
        return result;
    }

    private static Dependency readDependency(UnmodifiableConfig dependency, Path tomlFile) throws IOException {
        String modId = stringAt(dependency, "modId", null);
        if (modId == null || modId.isBlank()) {
            throw new IOException("A dependency without modId in " + tomlFile);
        }
        DependencyType type;
        Object typeValue = dependency.get(List.of("type"));
        Object mandatory = dependency.get(List.of("mandatory"));
        if (typeValue != null) {
            type = DependencyType.valueOf(typeValue.toString().toUpperCase(Locale.ROOT));
        } else if (mandatory instanceof Boolean required) {
            type = required ? DependencyType.REQUIRED : DependencyType.OPTIONAL;
        } else {
            type = DependencyType.REQUIRED;
        }
        String range = stringAt(dependency, "versionRange", "");
        VersionRange versionRange;
        try {
            versionRange = VersionRange.createFromVersionSpec(range.isBlank() ? "[,)" : range);
        } catch (InvalidVersionSpecificationException invalid) {
            throw new IOException("Invalid versionRange \"" + range + "\" for " + modId + " in " + tomlFile, invalid);
        }
        Ordering ordering = Ordering.valueOf(stringAt(dependency, "ordering", "NONE").toUpperCase(Locale.ROOT));
        DependencySide side = DependencySide.valueOf(stringAt(dependency, "side", "BOTH").toUpperCase(Locale.ROOT));
        return new Dependency(modId, versionRange, type, ordering, side);
    }

    private static List<?> listAt(UnmodifiableConfig config, String key) {
        Object value = config.get(List.of(key));
        return value instanceof List<?> list ? list : List.of();
    }

    private static String stringAt(UnmodifiableConfig config, String key, String fallback) {
        Object value = config.get(List.of(key));
        return value == null ? fallback : value.toString();
    }

    @Override
    public IModFileInfo getOwningFile() {
        return owningFile;
    }

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public ArtifactVersion getVersion() {
        return version;
    }

    @Override
    public List<? extends ModVersion> getDependencies() {
        return dependencies;
    }

    @Override
    public IConfigurable getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return "ModInfo[" + modId + " " + version + "]";
    }

    /** The file (jar or folder) a mod was loaded from; it is its own IModFileInfo. */
    public static final class ModFile implements IModFileInfo, IModFile {
        private final Path filePath;

        public ModFile(Path filePath) {
            this.filePath = filePath;
        }

        @Override
        public IModFile getFile() {
            return this;
        }

        @Override
        public String getFileName() {
            Path name = filePath.getFileName();
            return name == null ? filePath.toString() : name.toString();
        }

        @Override
        public Path getFilePath() {
            return filePath;
        }
    }

    /** One [[dependencies.<modId>]] entry. */
    public static final class Dependency implements ModVersion {
        private final String modId;
        private final VersionRange versionRange;
        private final DependencyType type;
        private final Ordering ordering;
        private final DependencySide side;

        public Dependency(String modId, VersionRange versionRange, DependencyType type, Ordering ordering,
                DependencySide side) {
            this.modId = modId;
            this.versionRange = versionRange;
            this.type = type;
            this.ordering = ordering;
            this.side = side;
        }

        @Override
        public String getModId() {
            return modId;
        }

        @Override
        public VersionRange getVersionRange() {
            return versionRange;
        }

        @Override
        public DependencyType getType() {
            return type;
        }

        @Override
        public Ordering getOrdering() {
            return ordering;
        }

        @Override
        public DependencySide getSide() {
            return side;
        }
    }

    /**
     * Raw metadata entries, looked up in layers (the mod's own table first, then the file's top level); a layer
     * is a night-config table or a Map.
     */
    public static final class Configurable implements IConfigurable {
        private final List<Object> layers;

        public Configurable(List<?> layers) {
            this.layers = List.copyOf(layers);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<T> getConfigElement(String... key) {
            for (Object layer : layers) {
                Object node = layer;
                for (String part : key) {
                    if (node instanceof UnmodifiableConfig table) {
                        node = table.get(List.of(part));
                    } else if (node instanceof Map<?, ?> map) {
                        node = map.get(part);
                    } else {
                        node = null;
                    }
                    if (node == null) {
                        break;
                    }
                }
                if (node != null) {
                    return Optional.of((T) node);
                }
            }
            return Optional.empty();
        }
    }
}
