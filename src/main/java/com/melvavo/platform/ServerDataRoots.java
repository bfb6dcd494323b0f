/*
 * Supplies the top-level data directory names: a fixed built-in set, optionally extended by caller
 * hints cut down to their first path segment. sanitize always returns an unmodifiable set that
 * contains every standard name plus each hint root that passes the name check.
 */
package com.melvavo.platform;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ServerDataRoots {

    /**
     * Contains both plural and singular spellings of the same directories, such as loot_tables and
     * loot_table, so one set covers both layouts.
     */
    private static final Set<String> VANILLA_1_20_1_AND_1_21_1 = Set.of(
            "advancements", "functions", "item_modifiers", "loot_tables", "predicates",
            "recipes", "structures",
            "advancement", "banner_pattern", "chat_type", "damage_type", "datapacks", "dimension",
            "dimension_type", "enchantment", "enchantment_provider", "function", "item_modifier",
            "jukebox_song", "loot_table", "painting_variant", "predicate", "recipe", "structure",
            "tags", "trim_material", "trim_pattern", "wolf_variant", "worldgen"
    );

    private ServerDataRoots() {
    }

    public static Set<String> standard() {
        return VANILLA_1_20_1_AND_1_21_1;
    }

    public static Set<String> sanitize(Set<String> hints) {
        Set<String> roots = new LinkedHashSet<>(VANILLA_1_20_1_AND_1_21_1);
        if (hints != null) {
            for (String hint : hints) {
                add(hint, roots);
            }
        }
        // Set.copyOf gives an unmodifiable result and does not promise to keep the LinkedHashSet
        // insertion order.
        return Set.copyOf(roots);
    }

    private static void add(String hint, Set<String> roots) {
        if (hint == null || hint.isBlank()) {
            return;
        }
        String normalized = hint.replace('\\', '/');
        int slash = normalized.indexOf('/');
        // For example, "custom\data" normalizes to "custom/data" and yields the root "custom",
        // while a hint without a slash is used whole.
        String root = slash < 0 ? normalized : normalized.substring(0, slash);
        // "." and ".." are checked separately because the character class alone would accept them;
        // uppercase roots such as "Worldgen" fail the pattern and are dropped.
        if (!root.equals(".") && !root.equals("..") && root.matches("[a-z0-9_.-]+")) {
            roots.add(root);
        }
    }
}
