/*
 * Immutable search hit whose compact constructor turns null strings into empty ones; type is left
 * as passed, even null.
 */
package com.melvavo.search;

public record SearchResult(Type type, String id, String title, String sourceModId, String detail, String targetId) {

    public enum Type {
        MOD,
        ITEM,
        BLOCK,
        REGISTRY_OBJECT,
        RECIPE,
        TAG,
        RESOURCE,
        LOOT,
        WORLDGEN,
        DIAGNOSTIC
    }

    public SearchResult {
        id = id == null ? "" : id;
        title = title == null ? "" : title;
        sourceModId = sourceModId == null ? "" : sourceModId;
        detail = detail == null ? "" : detail;
        // Uses the already normalised id, so targetId null or " " with id "a" gives "a", and null
        // id gives "".
        targetId = targetId == null || targetId.isBlank() ? id : targetId;
    }

    /**
     * Passing id as targetId makes targetId equal the normalised id.
     */
    public SearchResult(Type type, String id, String title, String sourceModId, String detail) {
        this(type, id, title, sourceModId, detail, id);
    }
}
