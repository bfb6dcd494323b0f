/*
 * Record summarizing one recipe: ids, inputs, main output and count, flags for special, incomplete
 * or dynamic output, grid size, and condition strings.
 */
package com.melvavo.model.recipe;

import java.util.List;

public record RecipeInfo(
        String recipeId,
        String recipeTypeId,
        String serializerId,
        String sourceModId,
        List<RecipeIngredientInfo> inputs,
        String outputItemId,
        int outputCount,
        boolean special,
        boolean incomplete,
        boolean dynamicOutput,
        int shapeWidth,
        int shapeHeight,
        List<String> conditions
) {
    public RecipeInfo {
        // Both lists must be non-null, because List.copyOf throws on null; each list is stored as
        // an unmodifiable copy.
        inputs = List.copyOf(inputs);
        conditions = List.copyOf(conditions);
    }

    public boolean shaped() {
        // A recipe counts as shaped only when both dimensions are positive, so width 3 with height
        // 0 is treated as shapeless.
        return shapeWidth > 0 && shapeHeight > 0;
    }
}
