package com.melvavo.integration;

import com.melvavo.core.ModpackSnapshot;

import java.util.Set;

/** Optional compatibility layer for a companion mod or loader translation layer. */
public interface Integration {
    String id();
    String displayName();
    /**
     * Ids that signal the companion mod; each implementation's inspect decides how many must be
     * loaded.
     */
    Set<String> requiredModIds();
    IntegrationStatus inspect(ModpackSnapshot snapshot);
}
