// Stand-in for Minecraft 1.21.1 (intermediary name class_1869 = ShapedRecipe): only what MelvaVo calls.
package net.minecraft;

import java.util.List;
import java.util.Objects;

/** A shaped crafting recipe: width x height ingredients row by row (blank cells are empty ingredients). */
public class class_1869 implements class_1860<class_9695> {
    private final class_3956<?> type;
    private final class_1865<?> serializer;
    private final int width;
    private final int height;
    private final class_2371<class_1856> ingredients;
    private final class_1799 result;

    // host side
    public class_1869(class_3956<?> type, class_1865<?> serializer, int width, int height,
                      List<class_1856> ingredients, class_1799 result) {
        if (width < 1 || height < 1 || ingredients.size() != width * height) {
            throw new IllegalArgumentException("A " + width + "x" + height + " pattern needs " + width * height
                    + " ingredients, got " + ingredients.size());
        }
        this.type = Objects.requireNonNull(type, "type");
        this.serializer = Objects.requireNonNull(serializer, "serializer");
        this.width = width;
        this.height = height;
        this.ingredients = new class_2371<>(ingredients);
        this.result = Objects.requireNonNull(result, "result");
    }

    @Override
    public class_3956<?> method_17716() {
        return type;
    }

    @Override
    public class_1799 method_8110(class_7225.class_7874 registries) {
        return result;
    }

    @Override
    public class_2371<class_1856> method_8117() {
        return ingredients;
    }

    @Override
    public class_1865<?> method_8119() {
        return serializer;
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
