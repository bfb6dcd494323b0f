/*
 * Declares the presence-based integration with id "jei": it is available when a loaded mod has
 * that id in any case, and it lists two capability descriptions.
 */
package com.melvavo.integration.jei;

import com.melvavo.integration.AbstractPresenceIntegration;

import java.util.List;
import java.util.Set;

public final class JeiIntegration extends AbstractPresenceIntegration {
    @Override
    public String id() {
        return "jei";
    }

    @Override
    public String displayName() {
        return "JEI";
    }

    @Override
    public Set<String> requiredModIds() {
        return Set.of("jei");
    }

    @Override
    protected List<String> capabilities() {
        // These strings are only copied into the status as text.
        return List.of(
                "Prepare recipe-visibility/context hooks",
                "Cross-check future user-facing recipe discovery");
    }
}
