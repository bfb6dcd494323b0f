/*
 * Describes the Mekanism integration for the AbstractPresenceIntegration base. It supplies a fixed
 * id and display name, the single mod id mekanism as its requirement, and a fixed two-item list of
 * capability descriptions.
 */
package com.melvavo.integration.mekanism;

import com.melvavo.integration.AbstractPresenceIntegration;

import java.util.List;
import java.util.Set;

public final class MekanismIntegration extends AbstractPresenceIntegration {
    @Override
    public String id() {
        return "mekanism";
    }

    @Override
    public String displayName() {
        return "Mekanism";
    }

    @Override
    public Set<String> requiredModIds() {
        return Set.of("mekanism");
    }

    @Override
    protected List<String> capabilities() {
        return List.of(
                "Highlight Mekanism-provided recipes/resources",
                "Prepare chemical/machine-aware analysis hooks"
        );
    }
}
