/*
 * Declares the presence-based integration with id "create": it is available when a loaded mod has
 * that id in any case, and it lists two capability descriptions.
 */
package com.melvavo.integration.create;

import com.melvavo.integration.AbstractPresenceIntegration;

import java.util.List;
import java.util.Set;

public final class CreateIntegration extends AbstractPresenceIntegration {
    @Override
    public String id() {
        return "create";
    }

    @Override
    public String displayName() {
        return "Create";
    }

    @Override
    public Set<String> requiredModIds() {
        return Set.of("create");
    }

    @Override
    protected List<String> capabilities() {
        // These strings are only reported in the status; nothing here acts on them.
        return List.of(
                "Highlight Create-provided recipes and resources",
                "Prepare machine/processing-aware analysis hooks");
    }
}
