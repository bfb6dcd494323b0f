// Stand-in for Minecraft 1.21.1 (intermediary name class_2170 = CommandManager / Commands): only what MelvaVo calls.
package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public class class_2170 {
    private class_2170() {
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** literal */
    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /**
     * RegistrationEnvironment / CommandSelection: where commands are registered. The mod never names a
     * constant; these plain names are the host's.
     */
    public enum class_5364 {
        ALL,
        DEDICATED,
        INTEGRATED
    }
}
