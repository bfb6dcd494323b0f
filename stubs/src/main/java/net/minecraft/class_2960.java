// Stand-in for Minecraft 1.21.1 (intermediary name class_2960 = Identifier / ResourceLocation): only what MelvaVo calls.
package net.minecraft;

import java.util.Objects;

/**
 * Holds a namespace and a path, checks each character when built, and orders identifiers by path
 * first, then namespace.
 */
public final class class_2960 implements Comparable<class_2960> {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = validate(namespace, false);
        this.path = validate(path, true);
    }

    /** fromNamespaceAndPath: throws IllegalArgumentException when a character is not allowed. */
    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    // host side: parses "namespace:path"; without a colon the namespace is "minecraft", as in the game.
    public static class_2960 parse(String id) {
        Objects.requireNonNull(id, "id");
        int colon = id.indexOf(':');
        if (colon < 0) {
            return new class_2960("minecraft", id);
        }
        return new class_2960(id.substring(0, colon), id.substring(colon + 1));
    }

    /** getPath */
    public String method_12832() {
        return path;
    }

    /** getNamespace */
    public String method_12836() {
        return namespace;
    }

    private static String validate(String value, boolean isPath) {
        Objects.requireNonNull(value, isPath ? "path" : "namespace");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '.' || c == '-' || (isPath && c == '/');
            if (!allowed) {
                // This stub throws IllegalArgumentException, unlike the game, which throws its own
                // RuntimeException subclass for an invalid identifier.
                throw new IllegalArgumentException("Non [a-z0-9_.-" + (isPath ? "/" : "") + "] character in "
                        + (isPath ? "path" : "namespace") + " of identifier: " + value);
            }
        }
        return value;
    }

    @Override
    public int compareTo(class_2960 other) {
        int byPath = path.compareTo(other.path);
        return byPath != 0 ? byPath : namespace.compareTo(other.namespace);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2960 id && namespace.equals(id.namespace) && path.equals(id.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
