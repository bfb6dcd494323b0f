/*
 * Record for one recipe input slot: its index, the item ids it accepts, and flags for an
 * explicitly empty slot, an unresolved ingredient or a failed inspection.
 */
package com.melvavo.model.recipe;

import java.util.List;

public record RecipeIngredientInfo(
        int index,
        List<String> acceptedItemIds,
        boolean explicitEmpty,
        boolean unresolved,
        boolean inspectionFailed
) {
    public RecipeIngredientInfo {
        // The list must be non-null; it is stored as an unmodifiable copy.
        acceptedItemIds = List.copyOf(acceptedItemIds);
    }
}
