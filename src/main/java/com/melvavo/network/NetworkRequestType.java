/*
 * Lists the API's request kinds. wireName lowercases the constant name, and parse turns wire text
 * back into a constant.
 */
package com.melvavo.network;

import java.util.Locale;
import java.util.Optional;

/** Request kinds of the client-server API; the wire name is the lowercase constant name. */
public enum NetworkRequestType {
    OVERVIEW,
    SEARCH,
    DIAGNOSTICS,
    OBJECT,
    GRAPH,
    RUNTIME;

    public String wireName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Optional<NetworkRequestType> parse(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        // Matching trims the text and ignores case, so " Graph " parses to GRAPH. Unknown, null or
        // blank input gives an empty Optional and does not throw.
        String wire = value.trim().toLowerCase(Locale.ROOT);
        for (NetworkRequestType type : values()) {
            if (type.wireName().equals(wire)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
