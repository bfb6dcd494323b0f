// Stand-in host (not a Minecraft or loader type): part of the stand-in host's launcher, game side. It turns the
// content that ContentReader read into the stand-in Minecraft objects in intermediary names (what Fabric mods see).
package standin.launch.game;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1856;
import net.minecraft.class_1860;
import net.minecraft.class_1863;
import net.minecraft.class_1865;
import net.minecraft.class_1869;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3956;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_8062;
import net.minecraft.class_8786;
import net.minecraft.server.MinecraftServer;

import standin.launch.game.ContentReader.Content;
import standin.launch.game.ContentReader.Ingredient;
import standin.launch.game.ContentReader.Recipe;
import standin.recipe.StandinRecipe;
import standin.registry.StandinRegistry;
import standin.registry.StandinRegistryManager;
import standin.server.StandinResourceManager;

/**
 * Built-in ids go once into the shared static registries, while apply builds a new resource
 * manager, recipe manager and registry list from each Content and hands all three to the server.
 * The root's registries are reused on every call, and their tags are cleared and bound again each
 * time; recipe types and serializers named by recipes are added to the shared registries the first
 * time they appear.
 */
final class IntermediaryContent {
    private static final class_2960 ROOT = class_2960.method_60655("minecraft", "root");

    private IntermediaryContent() {
    }

    /** Registers the built-in items and blocks (once, at start: the stand-in for registration in code). */
    static void registerBuiltins(Map<String, Set<String>> entries) {
        for (String id : entries.getOrDefault(ContentReader.ITEM, Set.of())) {
            putIfAbsent(registry(class_7923.field_41178), id, new class_1792());
        }
        for (String id : entries.getOrDefault(ContentReader.BLOCK, Set.of())) {
            putIfAbsent(registry(class_7923.field_41175), id, new class_2248());
        }
    }

    /** The ids of the built-in registries that tags can name (item, block). */
    static Map<String, Set<String>> builtinIds() {
        Map<String, Set<String>> ids = new LinkedHashMap<>();
        ids.put(ContentReader.ITEM, names(class_7923.field_41178));
        ids.put(ContentReader.BLOCK, names(class_7923.field_41175));
        return ids;
    }

    /** Puts the loaded content on the server (on the server thread): resources, recipes, registries with tags. */
    static void apply(MinecraftServer server, Content content) {
        StandinResourceManager resources = new StandinResourceManager();
        for (ContentReader.Resource resource : content.resources()) {
            resources.add(class_2960.method_60655(resource.namespace(), resource.path()),
                    new class_3298(resource.packId(), resource.file()));
        }
        List<class_8786<?>> recipes = new ArrayList<>();
        for (Recipe recipe : content.recipes()) {
            recipes.add(new class_8786<>(class_2960.parse(recipe.id()), recipe(recipe)));
        }
        class_1863 recipeManager = new class_1863();
        recipeManager.setRecipes(recipes);

        List<class_5455.class_6892<?>> registries = new ArrayList<>();
        for (Map.Entry<class_5321<class_2378<?>>, class_2378<?>> entry : rootEntries()) {
            StandinRegistry<?> registry = (StandinRegistry<?>) entry.getValue();
            registries.add(withTags(registry, content.tags().getOrDefault(registry.key().method_29177().toString(), Map.of())));
        }
        for (Map.Entry<String, Set<String>> data : content.dataRegistries().entrySet()) {
            // Each data-registry entry is stored as its own id string, not decoded from its file
            // into an object as the game does for its data pack registries.
            StandinRegistry<String> registry = new StandinRegistry<>(new class_5321<>(ROOT, class_2960.parse(data.getKey())));
            for (String id : data.getValue()) {
                registry.put(class_2960.parse(id), id);
            }
            registries.add(withTags(registry, content.tags().getOrDefault(data.getKey(), Map.of())));
        }
        server.setResourceManager(resources);
        server.setRecipeManager(recipeManager);
        server.setRegistryManager(new StandinRegistryManager(registries));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Set<Map.Entry<class_5321<class_2378<?>>, class_2378<?>>> rootEntries() {
        return (Set) class_7923.field_41167.method_29722();
    }

    private static <T> class_5455.class_6892<T> withTags(StandinRegistry<T> registry, Map<String, List<String>> tags) {
        registry.clearTags();
        for (Map.Entry<String, List<String>> tag : tags.entrySet()) {
            List<class_6880<T>> members = new ArrayList<>();
            for (String id : tag.getValue()) {
                T value = registry.get(class_2960.parse(id));
                members.add(() -> value);
            }
            registry.putTag(class_2960.parse(tag.getKey()), members);
        }
        return new class_5455.class_6892<>(registry.key(), registry);
    }

    private static class_1860<?> recipe(Recipe recipe) {
        class_3956<?> type = putIfAbsent(registry(class_7923.field_41188), recipe.type(), new class_3956<class_1860<?>>() { });
        class_1865<?> serializer = putIfAbsent(registry(class_7923.field_41189), recipe.serializer(),
                new class_1865<class_1860<?>>() { });
        List<class_1856> ingredients = recipe.ingredients().stream().map(IntermediaryContent::ingredient).toList();
        class_1799 result = recipe.resultItem() == null ? new class_1799(null, 0)
                : new class_1799(registry(class_7923.field_41178).get(class_2960.parse(recipe.resultItem())), recipe.resultCount());
        return switch (recipe.kind()) {
            case SHAPED -> new class_1869(type, serializer, recipe.width(), recipe.height(), ingredients, result);
            case SMITHING_TRIM -> new class_8062(type, serializer, ingredients.get(0), ingredients.get(1), ingredients.get(2));
            case OTHER -> new StandinRecipe(type, serializer, ingredients, result, recipe.special());
        };
    }

    private static class_1856 ingredient(Ingredient ingredient) {
        StandinRegistry<class_1792> items = registry(class_7923.field_41178);
        List<List<class_1799>> entries = new ArrayList<>();
        for (List<String> entry : ingredient.entries()) {
            entries.add(entry.stream().map(id -> new class_1799(items.get(class_2960.parse(id)), 1)).toList());
        }
        return new class_1856(entries);
    }

    @SuppressWarnings("unchecked")
    private static <T> StandinRegistry<T> registry(class_2378<T> registry) {
        return (StandinRegistry<T>) registry;
    }

    private static <T> T putIfAbsent(StandinRegistry<T> registry, String id, T value) {
        synchronized (registry) {
            T existing = registry.get(class_2960.parse(id));
            return existing != null ? existing : registry.put(class_2960.parse(id), value);
        }
    }

    private static Set<String> names(class_2378<?> registry) {
        Set<String> names = new TreeSet<>();
        registry.method_10235().forEach(id -> names.add(id.toString()));
        return names;
    }
}
