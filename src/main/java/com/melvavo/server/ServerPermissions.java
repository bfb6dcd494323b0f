/*
 * Maps command sources and players to a ServerAccessLevel and decides which actions and network
 * request types each level may use. A player source is never ranked CONSOLE: the singleplayer
 * owner gets OPERATOR, and otherwise method_9259(2) chooses between OPERATOR and PLAYER. Config
 * flags can open overview and search to plain players. Mutation and every other request type need
 * OPERATOR.
 */
package com.melvavo.server;

import com.melvavo.config.MelvaVoConfig;
import com.melvavo.network.NetworkRequestType;

import net.minecraft.class_2168;
import net.minecraft.class_3222;

public final class ServerPermissions {
    private ServerPermissions() {}

    public static ServerAccessLevel accessFor(class_2168 source) {
        if (source.method_9228() instanceof class_3222 player) {
            if (isSingleplayerOwner(player)) {
                return ServerAccessLevel.OPERATOR;
            }
            return source.method_9259(2) ? ServerAccessLevel.OPERATOR : ServerAccessLevel.PLAYER;
        }
        // Non-player sources are tested from the higher threshold down, so a source passing
        // method_9259(4) becomes CONSOLE before the method_9259(2) test is reached.
        if (source.method_9259(4)) {
            return ServerAccessLevel.CONSOLE;
        }
        return source.method_9259(2) ? ServerAccessLevel.OPERATOR : ServerAccessLevel.PLAYER;
    }

    public static ServerAccessLevel accessFor(class_3222 player) {
        if (isSingleplayerOwner(player)) {
            return ServerAccessLevel.OPERATOR;
        }
        return player.method_5671().method_9259(2) ? ServerAccessLevel.OPERATOR : ServerAccessLevel.PLAYER;
    }

    public static boolean isSingleplayerOwner(class_3222 player) {
        // Returns false for a null player instead of throwing.
        return player != null && player.method_5671().method_9211().method_19466(player.method_7334());
    }

    public static boolean isSingleplayerOwner(class_2168 source) {
        return source != null && source.method_9228() instanceof class_3222 player && isSingleplayerOwner(player);
    }

    public static boolean canViewOverview(class_2168 source) {
        return accessFor(source).atLeast(ServerAccessLevel.OPERATOR) || MelvaVoConfig.NETWORK_PLAYER_OVERVIEW.get();
    }

    public static boolean canMutate(class_2168 source) {
        return accessFor(source).atLeast(ServerAccessLevel.OPERATOR);
    }

    public static boolean canRequest(ServerAccessLevel access, NetworkRequestType type) {
        // The switch has no default, so adding a NetworkRequestType constant fails compilation
        // until it gets a rule here.
        return switch (type) {
            case OVERVIEW -> access.atLeast(ServerAccessLevel.OPERATOR) || MelvaVoConfig.NETWORK_PLAYER_OVERVIEW.get();
            case SEARCH -> access.atLeast(ServerAccessLevel.OPERATOR) || MelvaVoConfig.NETWORK_PLAYER_SEARCH.get();
            case DIAGNOSTICS, OBJECT, GRAPH, RUNTIME -> access.atLeast(ServerAccessLevel.OPERATOR);
        };
    }
}
