// Stand-in host (not a Minecraft or loader type): part of the stand-in host's launcher, game side. It turns the
// content that ContentReader read into the stand-in Minecraft objects in Mojang names (what NeoForge mods see);
// the twin of IntermediaryContent.
package standin.launch.game;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.SmithingTrimRecipe;

import standin.launch.game.ContentReader.Content;
import standin.neoforge.HostRecipe;
import standin.neoforge.HostRegistry;
import standin.neoforge.HostRegistryAccess;
import standin.neoforge.HostResourceManager;

/**
 * Built-in ids go once into the shared registries, while apply builds a new resource manager,
 * recipe manager and registry access from each Content and installs all three on the server. The
 * root's registries, including the block registry added here, get their tags bound again on each
 * call. Unknown recipe types and serializers are added to the shared registries the first time a
 * recipe names them.
 */
final class MojangContent {
    private MojangContent() {
    }

    /**
     * Registers the built-in items, and the blocks in a registry {@code minecraft:block} that the launcher adds to
     * the root registry (once, at start: the stand-in for registration in code).
     */
    static void registerBuiltins(Map<String, Set<String>> entries) {
        HostRegistry<Item> items = host(BuiltInRegistries.ITEM);
        for (String id : entries.getOrDefault(ContentReader.ITEM, Set.of())) {
            putIfAbsent(items, id, new Item());
        }
        // The block registry holds id strings rather than Block objects as BuiltInRegistries.BLOCK
        // does, so a mod reading blocks from it gets the ids back.
        HostRegistry<String> blocks = new HostRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.parse(ContentReader.BLOCK)));
        for (String id : entries.getOrDefault(ContentReader.BLOCK, Set.of())) {
            blocks.register(ResourceLocation.parse(id), id);
        }
        root().register(blocks.key().location(), blocks);
    }

    /** The ids of the built-in registries that tags can name (item, block). */
    static Map<String, Set<String>> builtinIds() {
        Map<String, Set<String>> ids = new LinkedHashMap<>();
        for (String registry : List.of(ContentReader.ITEM, ContentReader.BLOCK)) {
            Set<String> names = new TreeSet<>();
            root().get(ResourceLocation.parse(registry)).keySet().forEach(id -> names.add(id.toString()));
            ids.put(registry, names);
        }
        return ids;
    }

    /** Puts the loaded content on the server (on the server thread): resources, recipes, registries with tags. */
    static void apply(MinecraftServer server, Content content) {
        HostResourceManager resources = new HostResourceManager();
        for (ContentReader.Resource resource : content.resources()) {
            resources.add(ResourceLocation.fromNamespaceAndPath(resource.namespace(), resource.path()),
                    new Resource(resource.packId(), resource.file()));
        }
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        for (ContentReader.Recipe recipe : content.recipes()) {
            recipes.add(new RecipeHolder<>(ResourceLocation.parse(recipe.id()), recipe(recipe)));
        }
        RecipeManager recipeManager = new RecipeManager();
        recipeManager.replaceRecipes(recipes);

        HostRegistryAccess registries = new HostRegistryAccess();
        for (Map.Entry<ResourceKey<Registry<?>>, Registry<?>> entry : rootEntries()) {
            HostRegistry<?> registry = (HostRegistry<?>) entry.getValue();
            registries.add(withTags(registry, content.tags().getOrDefault(registry.key().location().toString(), Map.of())));
        }
        for (Map.Entry<String, Set<String>> data : content.dataRegistries().entrySet()) {
            // Each data-registry entry is its id string, not an object decoded from its file as
            // the game does for data pack registries.
            HostRegistry<String> registry = new HostRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.parse(data.getKey())));
            for (String id : data.getValue()) {
                registry.register(ResourceLocation.parse(id), id);
            }
            registries.add(withTags(registry, content.tags().getOrDefault(data.getKey(), Map.of())));
        }
        server.setMojangResourceManager(resources);
        server.setMojangRecipeManager(recipeManager);
        server.setMojangRegistryAccess(registries);
    }

    private static <T> HostRegistry<T> withTags(HostRegistry<T> registry, Map<String, List<String>> tags) {
        Map<TagKey<T>, List<T>> bound = new LinkedHashMap<>();
        tags.forEach((tag, members) -> bound.put(new TagKey<>(registry.key(), ResourceLocation.parse(tag)),
                members.stream().map(id -> registry.get(ResourceLocation.parse(id))).toList()));
        registry.bindTags(bound);
        return registry;
    }

    private static Recipe<?> recipe(ContentReader.Recipe recipe) {
        RecipeType<?> type = putIfAbsent(host(BuiltInRegistries.RECIPE_TYPE), recipe.type(), new RecipeType<Recipe<?>>() { });
        RecipeSerializer<?> serializer = putIfAbsent(host(BuiltInRegistries.RECIPE_SERIALIZER), recipe.serializer(),
                new RecipeSerializer<Recipe<?>>() { });
        List<Ingredient> ingredients = recipe.ingredients().stream().map(MojangContent::ingredient).toList();
        ItemStack result = recipe.resultItem() == null ? ItemStack.EMPTY
                : new ItemStack(host(BuiltInRegistries.ITEM).get(ResourceLocation.parse(recipe.resultItem())), recipe.resultCount());
        return switch (recipe.kind()) {
            case SHAPED -> new ShapedRecipe(type, serializer, recipe.width(), recipe.height(), new NonNullList<>(ingredients), result);
            case SMITHING_TRIM -> new SmithingTrimRecipe(type, serializer, ingredients.get(0), ingredients.get(1), ingredients.get(2));
            case OTHER -> new HostRecipe(type, serializer, new NonNullList<>(ingredients), result, recipe.special());
        };
    }

    private static Ingredient ingredient(ContentReader.Ingredient ingredient) {
        if (ingredient.entries().isEmpty()) {
            return Ingredient.EMPTY;
        }
        HostRegistry<Item> items = host(BuiltInRegistries.ITEM);
        List<ItemStack> stacks = new ArrayList<>();
        for (List<String> entry : ingredient.entries()) {
            entry.forEach(id -> stacks.add(new ItemStack(items.get(ResourceLocation.parse(id)), 1)));
        }
        return Ingredient.of(stacks);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static HostRegistry<Registry<?>> root() {
        return (HostRegistry) BuiltInRegistries.REGISTRY;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Set<Map.Entry<ResourceKey<Registry<?>>, Registry<?>>> rootEntries() {
        return (Set) root().entrySet();
    }

    private static <T> HostRegistry<T> host(Registry<T> registry) {
        return (HostRegistry<T>) registry;
    }

    private static <T> T putIfAbsent(HostRegistry<T> registry, String id, T value) {
        synchronized (registry) {
            T existing = registry.get(ResourceLocation.parse(id));
            return existing != null ? existing : registry.register(ResourceLocation.parse(id), value);
        }
    }
}
