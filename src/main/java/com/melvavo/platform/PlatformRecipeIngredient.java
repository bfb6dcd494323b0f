/*
 * One input slot of a recipe, given by index, with the item ids it accepts copied immutably and
 * flags for explicit empty, unresolved or failed inspection.
 */
package com.melvavo.platform;

import java.util.List;

public record PlatformRecipeIngredient(
		int index,
		List<String> acceptedItemIds,
		boolean explicitEmpty,
		boolean unresolved,
		boolean inspectionFailed
) {
	public PlatformRecipeIngredient {
		acceptedItemIds = List.copyOf(acceptedItemIds);
	}
}
