/*
 * Describes the KubeJS integration for the AbstractPresenceIntegration base. It supplies a fixed
 * id and display name, the single mod id kubejs as its requirement, and a fixed two-item list of
 * capability descriptions.
 */
package com.melvavo.integration.kubejs;

import com.melvavo.integration.AbstractPresenceIntegration;

import java.util.List;
import java.util.Set;

public final class KubeJSIntegration extends AbstractPresenceIntegration {
    @Override
    public String id() {
        return "kubejs";
    }

    @Override
    public String displayName() {
        return "KubeJS";
    }

    @Override
    public Set<String> requiredModIds() {
        return Set.of("kubejs");
    }

    @Override
    protected List<String> capabilities() {
        return List.of(
                "Mark KubeJS as a possible dynamic data source",
                "Prepare script-aware recipe/tag/resource diagnostics"
        );
    }
}
