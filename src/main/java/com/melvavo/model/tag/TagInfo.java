/*
 * Record for one tag: its registry, tag id, namespace and member ids.
 */
package com.melvavo.model.tag;

import java.util.List;

public record TagInfo(
        String registryId,
        String tagId,
        String namespace,
        List<String> members
) {
    public TagInfo {
        // members must be non-null; it is stored as an unmodifiable copy.
        members = List.copyOf(members);
    }
}
