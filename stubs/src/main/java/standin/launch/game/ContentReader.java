// Stand-in host (not a Minecraft or loader type): part of the stand-in host's launcher, game side. It reads the
// game's content from the files of the mods and the selected packs, loader-neutral (plain ids and paths).
package standin.launch.game;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The rules standing in for the game's loading: built-in items and blocks from the mods' item models and block
 * states; from the selected packs (bottom first) every {@code data/} file as a resource stack, worldgen entries,
 * tags (merged across the stack, "replace", "#tag" references, required entries) and recipes.
 */
final class ContentReader {
    static final String ITEM = "minecraft:item";
    static final String BLOCK = "minecraft:block";
    private static final Logger LOGGER = LoggerFactory.getLogger("Data loading (stand-in)");

    private ContentReader() {
    }

    /** A selected pack: its id and root folder (data/ and assets/ below it). */
    record Pack(String id, Path root) {
    }

    /** One data file of one pack: id {@code namespace:path} (path below data/<namespace>/). */
    record Resource(String namespace, String path, String packId, Path file) {
        String id() {
            return namespace + ":" + path;
        }
    }

    /** An ingredient: its entries (an item, or a tag), each with the item ids it matches; none = empty. */
    record Ingredient(List<List<String>> entries) {
        static final Ingredient EMPTY = new Ingredient(List.of());
    }

    enum Kind { SHAPED, SMITHING_TRIM, OTHER }

    /** A loaded recipe; resultItem is null when the result depends on the input (trim, special recipes). */
    record Recipe(String id, String type, String serializer, Kind kind, int width, int height,
                  List<Ingredient> ingredients, String resultItem, int resultCount, boolean special) {
    }

    /**
     * What a data load gives: the resource stacks (bottom first, in pack order), tags by registry (tag id ->
     * member ids), recipes, and the entries of the data-driven registries (worldgen/..., dimension, dimension_type).
     */
    record Content(List<Resource> resources, Map<String, Map<String, List<String>>> tags, List<Recipe> recipes,
                   Map<String, Set<String>> dataRegistries) {
    }

    /** minecraft:item from assets/<ns>/models/item/*.json and minecraft:block from assets/<ns>/blockstates/*.json. */
    static Map<String, Set<String>> builtinEntries(List<Path> modRoots) {
        // The item and block ids are taken from the names of the mods' item model and blockstate
        // files, whereas the game registers items and blocks in code. A mod item that has no item
        // model file is therefore missing here. Recipes that use such an item fail in item() as an
        // unknown item.
        Map<String, Set<String>> entries = new LinkedHashMap<>();
        entries.put(ITEM, new TreeSet<>());
        entries.put(BLOCK, new TreeSet<>());
        for (Path root : modRoots) {
            for (Path namespace : children(root.resolve("assets"))) {
                String ns = name(namespace);
                for (Path model : children(namespace.resolve("models").resolve("item"))) {
                    jsonName(model).ifPresent(id -> entries.get(ITEM).add(ns + ":" + id));
                }
                for (Path state : children(namespace.resolve("blockstates"))) {
                    jsonName(state).ifPresent(id -> entries.get(BLOCK).add(ns + ":" + id));
                }
            }
        }
        return entries;
    }

    /** Reads the selected packs; builtin holds the ids of the built-in registries (item, block). */
    static Content read(List<Pack> packs, Map<String, Set<String>> builtin, Set<String> modIds) {
        Map<String, List<Resource>> stacks = new LinkedHashMap<>();
        List<Resource> resources = new ArrayList<>();
        for (Pack pack : packs) {
            for (Resource resource : dataFiles(pack)) {
                stacks.computeIfAbsent(resource.id(), ignored -> new ArrayList<>()).add(resource);
                resources.add(resource);
            }
        }
        Map<String, Set<String>> dataRegistries = new TreeMap<>();
        for (List<Resource> stack : stacks.values()) {
            Resource top = stack.get(stack.size() - 1);
            String[] parts = top.path().split("/", 3);
            if (!top.path().endsWith(".json") || parts.length < 2) {
                continue;
            }
            // Only worldgen/<kind>/, dimension/ and dimension_type/ files count as data-driven
            // registry entries. The game has further data-driven registries, such as damage types.
            // Their entries are not collected here, and their tag files find no registry in
            // readTags, so they are skipped.
            String registry = parts[0].equals("worldgen") && parts.length == 3 ? "minecraft:worldgen/" + parts[1]
                    : parts[0].equals("dimension") || parts[0].equals("dimension_type") ? "minecraft:" + parts[0] : null;
            if (registry != null) {
                String rest = top.path().substring(registry.length() - "minecraft:".length() + 1);
                dataRegistries.computeIfAbsent(registry, ignored -> new TreeSet<>())
                        .add(top.namespace() + ":" + rest.substring(0, rest.length() - ".json".length()));
            }
        }
        Map<String, Set<String>> registries = new LinkedHashMap<>(builtin);
        registries.putAll(dataRegistries);
        Map<String, Map<String, List<String>>> tags = readTags(stacks, registries);
        Set<String> items = builtin.getOrDefault(ITEM, Set.of());
        Map<String, List<String>> itemTags = tags.getOrDefault(ITEM, Map.of());
        List<Recipe> recipes = new ArrayList<>();
        for (List<Resource> stack : stacks.values()) {
            Resource top = stack.get(stack.size() - 1);
            if (top.path().startsWith("recipe/") && top.path().endsWith(".json")) {
                String id = top.namespace() + ":" + top.path().substring("recipe/".length(), top.path().length() - 5);
                try {
                    Recipe recipe = recipe(id, json(top.file()).getAsJsonObject(), items, itemTags, modIds);
                    if (recipe != null) {
                        recipes.add(recipe);
                    }
                } catch (RuntimeException exception) {
                    LOGGER.error("Parsing error loading recipe {}: {}", id, exception.getMessage());
                }
            }
        }
        recipes.sort(java.util.Comparator.comparing(Recipe::id));
        return new Content(resources, tags, recipes, dataRegistries);
    }

    private static List<Resource> dataFiles(Pack pack) {
        Path data = pack.root().resolve("data");
        if (!Files.isDirectory(data)) {
            return List.of();
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(data)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot read pack " + pack.id(), exception);
        }
        List<Resource> resources = new ArrayList<>();
        for (Path file : files) {
            String relative = data.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
            int slash = relative.indexOf('/');
            String namespace = slash < 0 ? "" : relative.substring(0, slash);
            String path = relative.substring(slash + 1);
            if (slash < 0 || !namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
                LOGGER.warn("Invalid path in pack {}: data/{}, ignoring", pack.id(), relative);
                continue;
            }
            resources.add(new Resource(namespace, path, pack.id(), file));
        }
        return resources;
    }

    // ---- tags ----

    private record TagEntry(String id, boolean tag, boolean required) {
    }

    private static Map<String, Map<String, List<String>>> readTags(Map<String, List<Resource>> stacks,
                                                                 Map<String, Set<String>> registries) {
        Map<String, Map<String, List<TagEntry>>> definitions = new LinkedHashMap<>();
        for (List<Resource> stack : stacks.values()) {
            Resource first = stack.get(0);
            if (!first.path().startsWith("tags/") || !first.path().endsWith(".json")) {
                continue;
            }
            String rest = first.path().substring("tags/".length(), first.path().length() - ".json".length());
            String registry = null;
            for (String candidate : registries.keySet()) {
                String path = candidate.substring(candidate.indexOf(':') + 1);
                if (rest.startsWith(path + "/") && (registry == null || candidate.length() > registry.length())) {
                    registry = candidate;
                }
            }
            // Tags of any registry outside the built-in item and block sets and the worldgen and
            // dimension registries collected above end here. They are dropped with only a debug
            // message, while the game would load, for example, entity type or fluid tags.
            if (registry == null) {
                LOGGER.debug("No registry for tag file {}, ignoring", first.id());
                continue;
            }
            String tagId = first.namespace() + ":" + rest.substring(registry.length() - "minecraft:".length() + 1);
            List<TagEntry> entries = new ArrayList<>();
            for (Resource resource : stack) {
                try {
                    JsonObject json = json(resource.file()).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) {
                        entries.clear();
                    }
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                        boolean required = !value.isJsonObject() || !value.getAsJsonObject().has("required")
                                || value.getAsJsonObject().get("required").getAsBoolean();
                        entries.add(id.startsWith("#") ? new TagEntry(id.substring(1), true, required)
                                : new TagEntry(id, false, required));
                    }
                } catch (RuntimeException exception) {
                    LOGGER.error("Couldn't read tag list {} from {} in data pack {}: {}", tagId, resource.id(),
                            resource.packId(), exception.getMessage());
                }
            }
            definitions.computeIfAbsent(registry, ignored -> new TreeMap<>()).put(tagId, entries);
        }
        Map<String, Map<String, List<String>>> tags = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, List<TagEntry>>> registry : definitions.entrySet()) {
            TagResolver resolver = new TagResolver(registry.getValue(), registries.get(registry.getKey()));
            Map<String, List<String>> loaded = new TreeMap<>();
            for (String tagId : registry.getValue().keySet()) {
                List<String> members = resolver.resolve(tagId, new LinkedHashSet<>());
                if (members != null) {
                    loaded.put(tagId, members);
                }
            }
            tags.put(registry.getKey(), loaded);
        }
        return tags;
    }

    /** Expands tag references; a tag with a missing required entry (or a cycle) is not loaded, as in the game. */
    private static final class TagResolver {
        private final Map<String, List<TagEntry>> definitions;
        private final Set<String> registryIds;
        private final Map<String, List<String>> resolved = new LinkedHashMap<>();
        private final Set<String> failed = new LinkedHashSet<>();

        TagResolver(Map<String, List<TagEntry>> definitions, Set<String> registryIds) {
            this.definitions = definitions;
            this.registryIds = registryIds;
        }

        List<String> resolve(String tagId, Set<String> visiting) {
            if (resolved.containsKey(tagId) || failed.contains(tagId)) {
                return resolved.get(tagId);
            }
            if (!visiting.add(tagId)) {
                return null;
            }
            Set<String> members = new LinkedHashSet<>();
            List<String> missing = new ArrayList<>();
            for (TagEntry entry : definitions.get(tagId)) {
                List<String> found = entry.tag()
                        ? definitions.containsKey(entry.id()) ? resolve(entry.id(), visiting) : null
                        : registryIds.contains(entry.id()) ? List.of(entry.id()) : null;
                if (found != null) {
                    members.addAll(found);
                } else if (entry.required()) {
                    missing.add(entry.tag() ? "#" + entry.id() : entry.id());
                }
            }
            visiting.remove(tagId);
            if (!missing.isEmpty()) {
                LOGGER.error("Couldn't load tag {} as it is missing following references: {}", tagId,
                        String.join(", ", missing));
                failed.add(tagId);
                return null;
            }
            List<String> list = List.copyOf(members);
            resolved.put(tagId, list);
            return list;
        }
    }

    // ---- recipes ----

    private static Recipe recipe(String id, JsonObject json, Set<String> items, Map<String, List<String>> itemTags,
                                 Set<String> modIds) {
        String serializer = qualified(json.get("type").getAsString());
        String path = serializer.substring(serializer.indexOf(':') + 1);
        boolean vanilla = serializer.startsWith("minecraft:");
        IngredientReader read = element -> ingredient(element, items, itemTags);
        // Special crafting recipes and the decorated pot recipe are kept only as a flag. They have
        // no ingredients and a null result, while the game builds them through their own
        // serializers and works out the result from the crafting grid.
        if (vanilla && (path.startsWith("crafting_special_") || path.equals("crafting_decorated_pot"))) {
            return new Recipe(id, "minecraft:crafting", serializer, Kind.OTHER, 0, 0, List.of(), null, 0, true);
        }
        switch (vanilla ? path : "") {
            case "crafting_shaped" -> {
                List<String> pattern = new ArrayList<>();
                json.getAsJsonArray("pattern").forEach(row -> pattern.add(row.getAsString()));
                int width = pattern.isEmpty() ? 0 : pattern.get(0).length();
                JsonObject key = json.getAsJsonObject("key");
                List<Ingredient> ingredients = new ArrayList<>();
                for (String row : pattern) {
                    if (row.length() != width) {
                        throw new IllegalArgumentException("Pattern must be rectangular");
                    }
                    for (char symbol : row.toCharArray()) {
                        JsonElement entry = key.get(String.valueOf(symbol));
                        if (symbol != ' ' && entry == null) {
                            throw new IllegalArgumentException("Pattern references symbol '" + symbol + "' but it's not defined in the key");
                        }
                        ingredients.add(symbol == ' ' ? Ingredient.EMPTY : read.apply(entry));
                    }
                }
                String[] result = result(json.get("result"), items);
                return new Recipe(id, "minecraft:crafting", serializer, Kind.SHAPED, width, pattern.size(),
                        ingredients, result[0], Integer.parseInt(result[1]), false);
            }
            case "crafting_shapeless" -> {
                List<Ingredient> ingredients = new ArrayList<>();
                json.getAsJsonArray("ingredients").forEach(element -> ingredients.add(read.apply(element)));
                return other(id, "minecraft:crafting", serializer, ingredients, result(json.get("result"), items));
            }
            case "smelting", "blasting", "smoking", "campfire_cooking", "stonecutting" -> {
                return other(id, serializer, serializer, List.of(read.apply(json.get("ingredient"))),
                        result(json.get("result"), items));
            }
            case "smithing_transform", "smithing_trim" -> {
                List<Ingredient> ingredients = List.of(read.apply(json.get("template")),
                        read.apply(json.get("base")), read.apply(json.get("addition")));
                return path.equals("smithing_trim")
                        ? new Recipe(id, "minecraft:smithing", serializer, Kind.SMITHING_TRIM, 0, 0, ingredients, null, 0, false)
                        : other(id, "minecraft:smithing", serializer, ingredients, result(json.get("result"), items));
            }
            default -> {
                if (!modIds.contains(serializer.substring(0, serializer.indexOf(':')))) {
                    LOGGER.error("Parsing error loading recipe {}: unknown recipe serializer {}", id, serializer);
                    return null;
                }
                // A mod's own recipe kind: the common fields, as a generic recipe of the serializer's type.
                List<Ingredient> ingredients = new ArrayList<>();
                if (json.get("ingredients") instanceof JsonArray array) {
                    array.forEach(element -> ingredients.add(read.apply(element)));
                } else if (json.has("ingredient")) {
                    ingredients.add(read.apply(json.get("ingredient")));
                }
                // A mod recipe with no "result" field gets a null item and count 0. Its own
                // serializer is never consulted, so any other fields it defines are lost.
                String[] result = json.has("result") ? result(json.get("result"), items) : new String[] {null, "0"};
                return other(id, serializer, serializer, ingredients, result);
            }
        }
    }

    private interface IngredientReader {
        Ingredient apply(JsonElement element);
    }

    private static Recipe other(String id, String type, String serializer, List<Ingredient> ingredients, String[] result) {
        return new Recipe(id, type, serializer, Kind.OTHER, 0, 0, ingredients, result[0], Integer.parseInt(result[1]), false);
    }

    /** {"item": id} or {"tag": id}, or an array of them. */
    private static Ingredient ingredient(JsonElement element, Set<String> items, Map<String, List<String>> itemTags) {
        if (element == null) {
            throw new IllegalArgumentException("Missing ingredient");
        }
        List<JsonElement> values = new ArrayList<>();
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(values::add);
        } else {
            values.add(element);
        }
        List<List<String>> entries = new ArrayList<>();
        for (JsonElement value : values) {
            JsonObject object = value.getAsJsonObject();
            if (object.has("tag")) {
                entries.add(itemTags.getOrDefault(qualified(object.get("tag").getAsString()), List.of()));
            } else {
                entries.add(List.of(item(object.get("item").getAsString(), items)));
            }
        }
        return new Ingredient(entries);
    }

    /** {item id, count}: a plain id, or {"id"|"item": id, "count": n}. */
    private static String[] result(JsonElement element, Set<String> items) {
        if (element == null) {
            throw new IllegalArgumentException("Missing result");
        }
        if (element.isJsonPrimitive()) {
            return new String[] {item(element.getAsString(), items), "1"};
        }
        JsonObject object = element.getAsJsonObject();
        String id = (object.has("id") ? object.get("id") : object.get("item")).getAsString();
        return new String[] {item(id, items), object.has("count") ? object.get("count").getAsString() : "1"};
    }

    private static String item(String id, Set<String> items) {
        String qualified = qualified(id);
        if (!items.contains(qualified)) {
            throw new IllegalArgumentException("Unknown item '" + qualified + "'");
        }
        return qualified;
    }

    // ---- files ----

    private static String qualified(String id) {
        return id.contains(":") ? id : "minecraft:" + id;
    }

    static JsonElement json(Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static List<Path> children(Path folder) {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> list = Files.list(folder)) {
            return list.sorted().toList();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static String name(Path path) {
        String name = path.getFileName().toString();
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }

    private static java.util.Optional<String> jsonName(Path file) {
        String name = name(file);
        return Files.isRegularFile(file) && name.endsWith(".json")
                ? java.util.Optional.of(name.substring(0, name.length() - 5)) : java.util.Optional.empty();
    }
}
