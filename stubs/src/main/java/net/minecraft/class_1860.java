// Stand-in for Minecraft 1.21.1 (intermediary name class_1860 = Recipe): only what MelvaVo calls.
package net.minecraft;

/** A recipe. Implementations: class_1869 (shaped), class_8062 (smithing trim), standin.recipe.StandinRecipe. */
public interface class_1860<T extends class_9695> {
    /** getType */
    class_3956<?> method_17716();

    /** isEmpty / isIncomplete: no ingredients, or a non-empty ingredient that matches no stack. */
    default boolean method_31584() {
        class_2371<class_1856> ingredients = method_8117();
        if (ingredients.isEmpty()) {
            return true;
        }
        for (class_1856 ingredient : ingredients) {
            if (!ingredient.method_8103() && ingredient.method_8105().length == 0) {
                return true;
            }
        }
        return false;
    }

    /** getResult */
    class_1799 method_8110(class_7225.class_7874 registries);

    /** getIngredients */
    class_2371<class_1856> method_8117();

    /** isIgnoredInRecipeBook / isSpecial */
    default boolean method_8118() {
        return false;
    }

    /** getSerializer */
    class_1865<?> method_8119();
}
