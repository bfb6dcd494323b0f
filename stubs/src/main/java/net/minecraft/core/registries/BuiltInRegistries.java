// Stand-in for Minecraft 1.21.1 (Mojang name BuiltInRegistries; intermediary twin class_7923): only what MelvaVo calls.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import standin.neoforge.HostRegistry;

/**
 * The static registries. They start empty; the launcher fills them (cast to {@link HostRegistry}) and may add
 * further registries to {@link #REGISTRY}.
 */
public final class BuiltInRegistries {
    private static final HostRegistry<Registry<?>> ROOT =
            new HostRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "root")));

    public static final Registry<? extends Registry<?>> REGISTRY = ROOT;
    public static final DefaultedRegistry<Item> ITEM = builtIn("item");
    public static final Registry<RecipeType<?>> RECIPE_TYPE = builtIn("recipe_type");
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = builtIn("recipe_serializer");

    private BuiltInRegistries() {
    }

    private static <T> HostRegistry<T> builtIn(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", path);
        HostRegistry<T> registry = new HostRegistry<>(ResourceKey.createRegistryKey(id));
        ROOT.register(id, registry);
        return registry;
    }
}
