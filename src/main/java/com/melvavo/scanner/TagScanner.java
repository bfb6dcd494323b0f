/*
 * Turns each tag the platform reports into a TagInfo, copying its registry, tag id, namespace and
 * members.
 */
package com.melvavo.scanner;

import com.melvavo.core.ModpackContext;
import com.melvavo.core.ScanContext;
import com.melvavo.model.tag.TagInfo;

import java.util.List;

public final class TagScanner implements Scanner<List<TagInfo>> {

    @Override
    public List<TagInfo> scan(ModpackContext context, ScanContext scanContext) {
        // Stream.toList returns an unmodifiable list, and no tags give an empty list.
        return context.platform().tags().stream()
                .map(tag -> new TagInfo(tag.registryId(), tag.tagId(), tag.namespace(), tag.members()))
                .toList();
    }
}
