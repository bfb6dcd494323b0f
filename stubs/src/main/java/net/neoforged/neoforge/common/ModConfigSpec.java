// Stand-in for NeoForge 21.1 (ModConfigSpec): only what MelvaVo calls, plus the load/save the launcher drives.
// Values live in a real night-config CommentedConfig and are read from / written to a real TOML file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

/**
 * A tree of config values built by {@link Builder}. A value that is missing, of the wrong type or out of range
 * reads as its default. Until {@link #load(Path)} the values live in memory only.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig config;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Collections.unmodifiableMap(new LinkedHashMap<>(sectionComments));
        this.config = newConfig();
        for (ConfigValue<?> value : this.values) {
            value.spec = this;
        }
    }

    private static CommentedConfig newConfig() {
        return CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
    }

    /** Writes the current values to the config file; before {@link #load(Path)} there is no file to write. */
    public synchronized void save() {
        // Before load(Path) this does nothing at all, whereas NeoForge throws when the spec has no
        // loaded config to save.
        if (file != null) {
            write();
        }
    }

    /**
     * host side: reads {@code configFile} (when it exists), keeps its valid values, puts the default in place of
     * every missing or invalid one, and writes the complete file back with comments. Later saves go to this file.
     */
    public synchronized void load(Path configFile) {
        CommentedConfig read = null;
        if (Files.exists(configFile)) {
            try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
                read = new TomlParser().parse(reader);
            } catch (IOException exception) {
                throw new UncheckedIOException("Cannot read config file " + configFile, exception);
            } catch (RuntimeException malformed) {
                throw new IllegalStateException("Malformed config file " + configFile + ": " + malformed.getMessage(),
                        malformed);
            }
        }
        CommentedConfig corrected = newConfig();
        for (ConfigValue<?> value : values) {
            Object checked = read == null ? null : value.check(rawAt(read, value.path));
            corrected.set(value.path, checked == null ? value.defaultValue : checked);
            if (value.comment != null) {
                corrected.setComment(value.path, value.comment);
            }
        }
        sectionComments.forEach((section, comment) -> {
            if (corrected.contains(section)) {
                corrected.setComment(section, comment);
            }
        });
        this.config = corrected;
        this.file = configFile;
        write();
    }

    private void write() {
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                new TomlWriter().write(config, writer);
            }
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot write config file " + file, exception);
        }
    }

    private static Object rawAt(CommentedConfig source, List<String> path) {
        try {
            return source.get(path);
        } catch (RuntimeException notATable) {
            return null;
        }
    }

    private synchronized Object raw(List<String> path) {
        return rawAt(config, path);
    }

    private synchronized void put(List<String> path, Object value) {
        config.set(path, value);
    }

    /** Collects sections (push/pop), comments and values, then builds the spec. */
    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Set<List<String>> usedPaths = new HashSet<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> pendingComment = new ArrayList<>();

        public Builder() {
        }

        /** A comment line for the next value or section. */
        public Builder comment(String comment) {
            pendingComment.add(comment);
            return this;
        }

        /** Enters a section (a dotted name enters several). */
        public Builder push(String path) {
            currentPath.addAll(split(path));
            String comment = takeComment(null);
            if (comment != null) {
                sectionComments.put(List.copyOf(currentPath), comment);
            }
            return this;
        }

        /** Leaves the innermost section. */
        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalStateException("pop() without a matching push()");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue, takeComment(null)));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            if (defaultValue == null) {
                throw new IllegalArgumentException("Default value of " + path + " is null");
            }
            Class<?> type = defaultValue.getClass();
            @SuppressWarnings("unchecked")
            Function<Object, T> reader = raw -> type.isInstance(raw) ? (T) raw : null;
            return add(new ConfigValue<>(fullPath(path), defaultValue, reader, takeComment(null)));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            checkRange(path, defaultValue, min, max);
            return add(new IntValue(fullPath(path), defaultValue, min, max, takeComment("Range: " + min + " ~ " + max)));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            checkRange(path, defaultValue, min, max);
            return add(new DoubleValue(fullPath(path), defaultValue, min, max,
                    takeComment("Range: " + min + " ~ " + max)));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Missing pop() for section " + String.join(".", currentPath));
            }
            return new ModConfigSpec(values, sectionComments);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            List<String> path = ((ConfigValue<?>) value).path;
            if (!usedPaths.add(path)) {
                throw new IllegalArgumentException("Config value " + String.join(".", path) + " is defined twice");
            }
            values.add(value);
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        private String takeComment(String extraLine) {
            List<String> lines = new ArrayList<>(pendingComment);
            pendingComment.clear();
            if (extraLine != null) {
                lines.add(extraLine);
            }
            if (lines.isEmpty()) {
                return null;
            }
            StringBuilder text = new StringBuilder();
            for (String line : lines) {
                for (String part : line.split("\n", -1)) {
                    if (!text.isEmpty()) {
                        text.append('\n');
                    }
                    text.append(' ').append(part);
                }
            }
            return text.toString();
        }

        private static void checkRange(String path, double defaultValue, double min, double max) {
            if (min > max || defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException("Default " + defaultValue + " of " + path + " is outside " + min + " ~ " + max);
            }
        }

        private static List<String> split(String path) {
            List<String> parts = List.of(path.split("\\.", -1));
            for (String part : parts) {
                if (part.isEmpty()) {
                    throw new IllegalArgumentException("Empty name in config path \"" + path + "\"");
                }
            }
            return parts;
        }
    }

    /** One value: its dotted path, default and validity rule. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Function<Object, T> reader;
        private final String comment;
        private ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, Function<Object, T> reader, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.reader = reader;
            this.comment = comment;
        }

        /** The stored value, or the default when it is missing, of the wrong type or out of range. */
        @Override
        public T get() {
            // In NeoForge this call throws, either when the value has no built spec or when the
            // spec's config is not loaded yet. This stub never throws here. It returns the default
            // when there is no spec. Before load(Path), it reads the in-memory config, which holds
            // only what set() stored, so every other value reads as its default.
            if (spec == null) {
                return defaultValue;
            }
            T value = check(spec.raw(path));
            return value == null ? defaultValue : value;
        }

        /** Stores a value (in memory; {@link ModConfigSpec#save()} writes it). */
        public void set(T value) {
            // NeoForge throws if no config is loaded yet. Here a value of a built spec can be set
            // before load(Path): it goes into the in-memory config. A later load(Path) then
            // replaces it with the file's valid value or the default.
            if (spec == null) {
                throw new IllegalStateException("Config value " + String.join(".", path) + " is not part of a built spec");
            }
            spec.put(path, value);
        }

        private T check(Object raw) {
            return raw == null ? null : reader.apply(raw);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, raw -> raw instanceof Boolean bool ? bool : null, comment);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, raw -> {
                if (raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte) {
                    long value = ((Number) raw).longValue();
                    return value >= min && value <= max ? (int) value : null;
                }
                return null;
            }, comment);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max, String comment) {
            super(path, defaultValue, raw -> {
                if (raw instanceof Number number) {
                    double value = number.doubleValue();
                    return value >= min && value <= max ? value : null;
                }
                return null;
            }, comment);
        }
    }
}
