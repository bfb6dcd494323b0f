/*
 * Runs each integration in a fixed list against one snapshot and collects their statuses.
 */
package com.melvavo.integration;

import com.melvavo.core.ModpackSnapshot;
import com.melvavo.integration.connector.SinytraConnectorIntegration;
import com.melvavo.integration.create.CreateIntegration;
import com.melvavo.integration.jei.JeiIntegration;
import com.melvavo.integration.kubejs.KubeJSIntegration;
import com.melvavo.integration.mekanism.MekanismIntegration;

import java.util.List;

/** Evaluates all compiled-in integrations against completed snapshot data. */
public final class IntegrationManager {
    /**
     * List order sets the order of the returned statuses, and an integration runs only if it is
     * listed here.
     */
    private final List<Integration> integrations = List.of(
            new CreateIntegration(),
            new MekanismIntegration(),
            new KubeJSIntegration(),
            new JeiIntegration(),
            new SinytraConnectorIntegration()
    );

    public List<IntegrationStatus> inspect(ModpackSnapshot snapshot) {
        // A null snapshot yields an empty list, and no integration is called.
        if (snapshot == null) {
            return List.of();
        }
        return integrations.stream().map(integration -> integration.inspect(snapshot)).toList();
    }
}
