// Stand-in for Minecraft 1.21.1 (intermediary name class_1863 = RecipeManager): only what MelvaVo calls.
package net.minecraft;

import java.util.Collection;
import java.util.List;

public class class_1863 {
    private volatile List<class_8786<?>> recipes = List.of();

    // host side
    public class_1863() {
    }

    /** values */
    public Collection<class_8786<?>> method_8126() {
        return recipes;
    }

    // host side: replaces the recipes (on each data load).
    public void setRecipes(Collection<? extends class_8786<?>> loaded) {
        this.recipes = List.copyOf(loaded);
    }
}
