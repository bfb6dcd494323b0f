// Stand-in for Minecraft 1.21.1 (intermediary name class_2168 = ServerCommandSource / CommandSourceStack): only what MelvaVo calls.
package net.minecraft;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_1297 entity;
    private final int permissionLevel;
    private final Consumer<class_2561> output;

    // host side: entity is null for the console; output receives every feedback and error text as is.
    public class_2168(MinecraftServer server, class_1297 entity, int permissionLevel, Consumer<class_2561> output) {
        this.server = Objects.requireNonNull(server, "server");
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.output = Objects.requireNonNull(output, "output");
    }

    /** getServer */
    public MinecraftServer method_9211() {
        return server;
    }

    /** sendError */
    public void method_9213(class_2561 message) {
        output.accept(message);
    }

    /** sendFeedback */
    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        // broadcastToOps is ignored; the game also relays feedback to operators.
        output.accept(message.get());
    }

    /** getEntity: null for the console. */
    public class_1297 method_9228() {
        return entity;
    }

    /** hasPermissionLevel */
    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }
}
