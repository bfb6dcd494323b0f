// Stand-in for Minecraft 1.21.1 (intermediary name class_7923 = Registries / BuiltInRegistries): only what MelvaVo calls.
package net.minecraft;

import standin.registry.StandinDefaultedRegistry;
import standin.registry.StandinRegistry;

/**
 * The built-in registries. They start empty and the host fills them (cast to StandinRegistry /
 * StandinDefaultedRegistry). As in the game, the registry of registries lists the registries under their
 * ids (minecraft:item, minecraft:block, minecraft:recipe_type, minecraft:recipe_serializer).
 */
public final class class_7923 {
    private static final class_2960 ROOT_ID = class_2960.method_60655("minecraft", "root");
    private static final StandinRegistry<class_2378<?>> ROOT =
            new StandinRegistry<>(new class_5321<class_2378<class_2378<?>>>(ROOT_ID, ROOT_ID));

    /** REGISTRIES */
    public static final class_2378<? extends class_2378<?>> field_41167 = ROOT;
    /** ITEM (default id minecraft:air, as in the game) */
    public static final class_7922<class_1792> field_41178 = register(
            new StandinDefaultedRegistry<>(registryKey("item"), class_2960.method_60655("minecraft", "air")));
    /** BLOCK (default id minecraft:air, as in the game; the host's registry, MelvaVo reads it through field_41167) */
    public static final class_7922<class_2248> field_41175 = register(
            new StandinDefaultedRegistry<>(registryKey("block"), class_2960.method_60655("minecraft", "air")));
    /** RECIPE_TYPE */
    public static final class_2378<class_3956<?>> field_41188 = register(new StandinRegistry<>(registryKey("recipe_type")));
    /** RECIPE_SERIALIZER */
    public static final class_2378<class_1865<?>> field_41189 = register(new StandinRegistry<>(registryKey("recipe_serializer")));

    private class_7923() {
    }

    private static <T> class_5321<class_2378<T>> registryKey(String path) {
        return new class_5321<>(ROOT_ID, class_2960.method_60655("minecraft", path));
    }

    private static <R extends StandinRegistry<?>> R register(R registry) {
        ROOT.put(registry.key().method_29177(), registry);
        return registry;
    }
}
