/*
 * Marks an integration available when every required mod id is among the snapshot's loaded mods,
 * ignoring case, and reports this as an IntegrationStatus. Subclasses supply the id, name,
 * required ids and capability list; every status ends with the same no-dependency note.
 */
package com.melvavo.integration;

import com.melvavo.core.ModpackSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Base implementation for optional integrations that enrich analysis only when their companion
 * mod is present. The implementation deliberately does not compile against those external APIs.
 */
public abstract class AbstractPresenceIntegration implements Integration {
    @Override
    public IntegrationStatus inspect(ModpackSnapshot snapshot) {
        // Loaded and required ids are both lowercased with the root locale, so "JEI" matches
        // "jei".
        Set<String> loaded = snapshot.mods().stream()
                .map(mod -> mod.modId().toLowerCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());
        List<String> detected = requiredModIds().stream()
                .filter(id -> loaded.contains(id.toLowerCase(Locale.ROOT)))
                .sorted()
                .toList();
        // All required ids must be found: with {a, b} required and only a loaded, detected has
        // size 1, not 2, so the integration is inactive; an empty required set counts as
        // available.
        boolean available = detected.size() == requiredModIds().size();
        List<String> notes = new ArrayList<>();
        if (available) {
            notes.add("Required mod(s) detected. Optional integration metadata is enabled.");
        } else {
            notes.add("Integration is inactive because the required mod is not present.");
        }
        notes.add("This integration currently uses MelvaVo's scanned data and has no hard compile-time dependency on the external mod API.");
        return new IntegrationStatus(id(), displayName(), available, detected, capabilities(), notes);
    }

    protected abstract List<String> capabilities();
}
