/*
 * One recipe's identity, inputs, output and flags. Inputs and conditions are copied into immutable
 * lists and must not be null.
 */
package com.melvavo.platform;

import java.util.List;

public record PlatformRecipe(
		String recipeId,
		String recipeTypeId,
		String serializerId,
		String sourceModId,
		List<PlatformRecipeIngredient> inputs,
		String outputItemId,
		int outputCount,
		boolean special,
		boolean incomplete,
		boolean dynamicOutput,
		int shapeWidth,
		int shapeHeight,
		List<String> conditions
) {
	public PlatformRecipe {
		inputs = List.copyOf(inputs);
		conditions = List.copyOf(conditions);
	}

	/**
	 * A 3x3 grid is shaped, while 0 in either dimension is not.
	 */
	public boolean shaped() {
		return shapeWidth > 0 && shapeHeight > 0;
	}
}
