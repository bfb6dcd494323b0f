// Stand-in for Minecraft 1.21.1 (intermediary name class_1297 = Entity): only what MelvaVo calls.
package net.minecraft;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public abstract class class_1297 implements class_5568 {
    private final MinecraftServer server;
    private final UUID uuid;
    private final int permissionLevel;

    // host side: the server the entity lives on, its id and its command permission level (0-4).
    protected class_1297(MinecraftServer server, UUID uuid, int permissionLevel) {
        this.server = Objects.requireNonNull(server, "server");
        this.uuid = Objects.requireNonNull(uuid, "uuid");
        this.permissionLevel = permissionLevel;
    }

    /** getUuid */
    @Override
    public UUID method_5667() {
        return uuid;
    }

    /** getCommandSource: a source for this entity with its permission level, feeding back to the server's player sink. */
    public class_2168 method_5671() {
        return new class_2168(server, this, permissionLevel, server.playerFeedbackSink());
    }

    /** getServer */
    public MinecraftServer method_5682() {
        return server;
    }
}
