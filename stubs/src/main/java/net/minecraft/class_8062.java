// Stand-in for Minecraft 1.21.1 (intermediary name class_8062 = SmithingTrimRecipe): only what MelvaVo calls.
package net.minecraft;

import java.util.List;

import standin.recipe.StandinRecipe;

/**
 * A smithing trim recipe: template, base and addition. Its result depends on the input stacks, so without
 * an input the result is the empty stack.
 */
public class class_8062 extends StandinRecipe {
    // host side
    public class_8062(class_3956<?> type, class_1865<?> serializer,
                      class_1856 template, class_1856 base, class_1856 addition) {
        super(type, serializer, List.of(template, base, addition), new class_1799(null, 0), false);
    }
}
