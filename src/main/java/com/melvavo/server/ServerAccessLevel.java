/*
 * Three ordered access tiers, PLAYER below OPERATOR below CONSOLE, compared by rank through
 * atLeast.
 */
package com.melvavo.server;

public enum ServerAccessLevel {
    PLAYER(0),
    OPERATOR(1),
    CONSOLE(2);

    private final int rank;

    ServerAccessLevel(int rank) {
        this.rank = rank;
    }

    public boolean atLeast(ServerAccessLevel required) {
        return rank >= required.rank;
    }
}
