/*
 * Builds the bytes of a recipe JSON that the named mod loader skips at load time, chosen by a
 * case-insensitive substring match on the loader name. Fabric and NeoForge get their own
 * always-false load condition. Forge gets a conditional recipe whose only branch has a false
 * condition and wraps a placeholder barrier recipe. A null name, or one that matches none of
 * these, ends in an IOException.
 */
package com.melvavo.fixes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Minimal loader-conditioned no-op JSON used by generated recipe disable patches. */
public final class RecipeDisableTemplate {
    private RecipeDisableTemplate() {
    }

    public static byte[] disabledRecipeJson(String loaderName) throws IOException {
        String loader = loaderName == null ? "" : loaderName.toLowerCase(Locale.ROOT);
        if (loader.contains("fabric")) {
            return "{\"fabric:load_conditions\":[{\"condition\":\"fabric:false\"}]}\n"
                    .getBytes(StandardCharsets.UTF_8);
        }
        // NeoForge must be tested before Forge, because "neoforge" also contains "forge" and would
        // otherwise receive the Forge format.
        if (loader.contains("neoforge")) {
            return "{\"neoforge:conditions\":[{\"type\":\"neoforge:false\"}]}\n"
                    .getBytes(StandardCharsets.UTF_8);
        }
        if (loader.contains("forge")) {
            return ("{\"type\":\"forge:conditional\","
                    + "\"recipes\":[{"
                    + "\"conditions\":[{\"type\":\"forge:false\"}],"
                    + "\"recipe\":{\"type\":\"minecraft:crafting_shapeless\","
                    + "\"ingredients\":[{\"item\":\"minecraft:barrier\"}],"
                    + "\"result\":{\"item\":\"minecraft:barrier\"}}}]}\n")
                    .getBytes(StandardCharsets.UTF_8);
        }
        throw new IOException("Generated recipe disabling is not implemented for loader: "
                + (loader.isBlank() ? "unknown" : loader));
    }
}
