// Stand-in for Minecraft 1.21.1 (intermediary name class_1869 = ShapedRecipe): only what MelvaVo calls.
package net.minecraft;

import java.util.List;

import standin.recipe.StandinRecipe;

/** A shaped crafting recipe: width x height ingredients row by row (blank cells are empty ingredients). */
public class class_1869 extends StandinRecipe {
    private final int width;
    private final int height;

    // host side
    public class_1869(class_3956<?> type, class_1865<?> serializer, int width, int height,
                      List<class_1856> ingredients, class_1799 result) {
        super(type, serializer, ingredients, result, false);
        if (width < 1 || height < 1 || ingredients.size() != width * height) {
            throw new IllegalArgumentException("A " + width + "x" + height + " pattern needs " + width * height
                    + " ingredients, got " + ingredients.size());
        }
        this.width = width;
        this.height = height;
    }

    /** getWidth */
    public int method_8150() {
        return width;
    }

    /** getHeight */
    public int method_8158() {
        return height;
    }
}
