/*
 * Reports whether Connector is loaded and, if so, how many loaded mods have a verified
 * Fabric-via-Connector origin against a missing or unverified one. Unlike the presence-based
 * integrations, it matches either of two mod ids exactly, and it builds a distinct status for a
 * null snapshot, an absent Connector and an active one.
 */
package com.melvavo.integration.connector;

import com.melvavo.core.ModpackSnapshot;
import com.melvavo.integration.Integration;
import com.melvavo.integration.IntegrationStatus;
import com.melvavo.model.mod.ModInfo;
import com.melvavo.model.mod.ModOrigin;

import java.util.List;
import java.util.Set;

/**
 * Uses Connector only as evidence to distinguish a native FML object from one currently
 * visible through Connector's loading environment. Fabric remains a separate loader context;
 * this integration never imports Connector-specific APIs and never loads or executes a mod jar.
 */
public final class SinytraConnectorIntegration implements Integration {
    @Override public String id() { return "sinytra_connector"; }
    @Override public String displayName() { return "Sinytra Connector"; }
    @Override public Set<String> requiredModIds() { return Set.of("connector", "connectormod"); }

    @Override public IntegrationStatus inspect(ModpackSnapshot snapshot) {
        // A null snapshot gets an unavailable status with an explanatory note rather than an
        // exception.
        if (snapshot == null) {
            return new IntegrationStatus(id(), displayName(), false, List.of(), List.of(),
                    List.of("No completed snapshot is available."));
        }
        // Matching is case-sensitive and either id is enough; distinct keeps an id listed twice
        // only once.
        List<String> detected = snapshot.mods().stream().map(ModInfo::modId)
                .filter(modId -> "connector".equals(modId) || "connectormod".equals(modId))
                .distinct().sorted().toList();
        boolean active = !detected.isEmpty();
        if (!active) {
            return new IntegrationStatus(id(), displayName(), false, detected, List.of(),
                    List.of("Connector is not loaded. Native mod discovery is unchanged."));
        }

        // With three bridged mods, one with a null origin and one UNVERIFIED, the first note reads
        // "Verified Fabric-via-Connector mods: 3. Unverified origins: 2."
        long bridged = snapshot.mods().stream().filter(m -> m.modOrigin() == ModOrigin.FABRIC_VIA_CONNECTOR).count();
        // A null origin is counted as unverified, not ignored.
        long unverified = snapshot.mods().stream().filter(m -> m.modOrigin() == null || m.modOrigin() == ModOrigin.UNVERIFIED).count();
        return new IntegrationStatus(id(), displayName(), true, detected,
                List.of("Loaded FML mod inventory", "Verified Fabric mod origins", "Mixed-modpack diagnostics and reports"),
                List.of(
                        "Verified Fabric-via-Connector mods: " + bridged + ". Unverified origins: " + unverified + ".",
                        "Only loaded FML mod IDs are inventoried; no Fabric mod is counted twice.",
                        "This is origin attribution, not a guarantee that a translated Fabric mod works correctly.",
                        "Connector presence alone does not prove the cause of an error or make an automatic fix safe."));
    }
}
