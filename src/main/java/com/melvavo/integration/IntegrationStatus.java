/*
 * Immutable result of one integration check.
 */
package com.melvavo.integration;

import java.util.List;

public record IntegrationStatus(
        String integrationId,
        String displayName,
        boolean available,
        List<String> detectedMods,
        List<String> capabilities,
        List<String> notes
) {
    /**
     * Null lists become empty and the others are copied, so later changes to the caller's lists do
     * not reach the record.
     */
    public IntegrationStatus {
        detectedMods = detectedMods == null ? List.of() : List.copyOf(detectedMods);
        capabilities = capabilities == null ? List.of() : List.copyOf(capabilities);
        notes = notes == null ? List.of() : List.copyOf(notes);
    }
}
