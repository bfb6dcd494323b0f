// Stand-in for Minecraft 1.21.1 (intermediary name class_8062 = SmithingTrimRecipe): only what MelvaVo calls.
package net.minecraft;

import java.util.List;
import java.util.Objects;

/**
 * A smithing trim recipe: template, base and addition. Its result depends on the input stacks, so without
 * an input the result is the empty stack.
 */
public class class_8062 implements class_1860<class_9695> {
    private final class_3956<?> type;
    private final class_1865<?> serializer;
    private final class_2371<class_1856> ingredients;

    // host side
    public class_8062(class_3956<?> type, class_1865<?> serializer,
                      class_1856 template, class_1856 base, class_1856 addition) {
        this.type = Objects.requireNonNull(type, "type");
        this.serializer = Objects.requireNonNull(serializer, "serializer");
        this.ingredients = new class_2371<>(List.of(template, base, addition));
    }

    @Override
    public class_3956<?> method_17716() {
        return type;
    }

    @Override
    public class_1799 method_8110(class_7225.class_7874 registries) {
        return new class_1799(null, 0);
    }

    @Override
    public class_2371<class_1856> method_8117() {
        return ingredients;
    }

    @Override
    public class_1865<?> method_8119() {
        return serializer;
    }
}
