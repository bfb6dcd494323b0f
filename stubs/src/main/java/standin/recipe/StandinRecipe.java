// Stand-in host (not a Minecraft type): a plain recipe (class_1860) for the recipe kinds of MelvaVo's stand-in Minecraft 1.21.1 that have no class of their own.
package standin.recipe;

import java.util.List;
import java.util.Objects;

import net.minecraft.class_1799;
import net.minecraft.class_1856;
import net.minecraft.class_1860;
import net.minecraft.class_1865;
import net.minecraft.class_2371;
import net.minecraft.class_3956;
import net.minecraft.class_7225;
import net.minecraft.class_9695;

/**
 * A recipe as its file says it: shapeless, cooking, stonecutting, smithing transform, special crafting...; the shaped
 * (class_1869) and smithing trim (class_8062) recipes extend it.
 */
public class StandinRecipe implements class_1860<class_9695> {
    private final class_3956<?> type;
    private final class_1865<?> serializer;
    private final class_2371<class_1856> ingredients;
    private final class_1799 result;
    private final boolean special;

    /**
     * @param result  the fixed result, or an empty stack when the result depends on the input
     * @param special whether the game computes the recipe in code (special crafting recipes)
     */
    public StandinRecipe(class_3956<?> type, class_1865<?> serializer, List<class_1856> ingredients,
                         class_1799 result, boolean special) {
        this.type = Objects.requireNonNull(type, "type");
        this.serializer = Objects.requireNonNull(serializer, "serializer");
        this.ingredients = new class_2371<>(ingredients);
        this.result = Objects.requireNonNull(result, "result");
        this.special = special;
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
    public boolean method_8118() {
        return special;
    }

    @Override
    public class_1865<?> method_8119() {
        return serializer;
    }
}
