/*
 * Maps each platform recipe into a RecipeInfo, in platform order. It carries the recipe's ids,
 * source mod, output, flags, shape and conditions. Each input becomes a RecipeIngredientInfo that
 * keeps its index and accepted items, plus the explicit-empty, unresolved and inspection-failed
 * markers, so these cases stay distinguishable downstream.
 */
package com.melvavo.scanner;

import com.melvavo.core.ModpackContext;
import com.melvavo.core.ScanContext;
import com.melvavo.model.recipe.RecipeInfo;
import com.melvavo.model.recipe.RecipeIngredientInfo;

import java.util.List;

public final class RecipeScanner implements Scanner<List<RecipeInfo>> {
    @Override
    public List<RecipeInfo> scan(ModpackContext context, ScanContext scanContext) {
        return context.platform().recipes().stream()
                .map(recipe -> new RecipeInfo(
                        recipe.recipeId(), recipe.recipeTypeId(), recipe.serializerId(), recipe.sourceModId(),
                        recipe.inputs().stream().map(input -> new RecipeIngredientInfo(
                                input.index(), input.acceptedItemIds(), input.explicitEmpty(), input.unresolved(), input.inspectionFailed())).toList(),
                        recipe.outputItemId(), recipe.outputCount(),
                        recipe.special(), recipe.incomplete(), recipe.dynamicOutput(), recipe.shapeWidth(), recipe.shapeHeight(), recipe.conditions()))
                .toList();
    }
}
