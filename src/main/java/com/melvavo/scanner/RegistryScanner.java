/*
 * Converts each platform registry entry into a RegistryEntry holding its registry id, object id
 * and source mod, keeping platform order, and returns an unmodifiable list.
 */
package com.melvavo.scanner;

import com.melvavo.core.ModpackContext;
import com.melvavo.core.ScanContext;
import com.melvavo.model.registry.RegistryEntry;

import java.util.List;

public final class RegistryScanner implements Scanner<List<RegistryEntry>> {
    @Override
    public List<RegistryEntry> scan(ModpackContext context, ScanContext scanContext) {
        return context.platform().registryEntries().stream()
                .map(entry -> new RegistryEntry(entry.registryId(), entry.objectId(), entry.sourceModId()))
                .toList();
    }
}
