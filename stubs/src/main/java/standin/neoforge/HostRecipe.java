// Stand-in host (not a Minecraft type): a recipe of the stand-in Minecraft 1.21.1 (Mojang names) as its file says it:
// shapeless, cooking, stonecutting, smithing transform, special recipes; ShapedRecipe and SmithingTrimRecipe extend it.
package standin.neoforge;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class HostRecipe implements Recipe<RecipeInput> {
    private final RecipeType<?> type;
    private final RecipeSerializer<?> serializer;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;
    private final boolean special;

    /** {@code special}: a recipe computed in code (no JSON ingredients), e.g. "minecraft:crafting_special_*". */
    public HostRecipe(RecipeType<?> type, RecipeSerializer<?> serializer, NonNullList<Ingredient> ingredients,
            ItemStack result, boolean special) {
        this.type = type;
        this.serializer = serializer;
        this.ingredients = ingredients;
        this.result = result;
        this.special = special;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return serializer;
    }

    @Override
    public RecipeType<?> getType() {
        return type;
    }

    @Override
    public boolean isSpecial() {
        return special;
    }
}
