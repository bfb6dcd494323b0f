/*
 * Sets up the client side: it registers an F8 key binding, wires the network transport to the
 * Fabric request method and clears network state on disconnect. At the end of every client tick,
 * each pending key trigger opens the overview screen, but only while field_1755 is null.
 */
package com.melvavo.client;

import com.melvavo.client.screen.MelvaVoOverviewScreen;
import com.melvavo.network.ClientNetworkState;
import com.melvavo.network.ClientNetworkTransport;
import com.melvavo.network.FabricMelvaVoClientNetwork;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

public final class MelvaVoFabricClient implements ClientModInitializer {
    private static final class_304 OPEN_MELVAVO = new class_304(
        "key.melvavo.open",
        class_3675.class_307.field_1668,
        GLFW.GLFW_KEY_F8,
        "key.categories.melvavo"
    );

    @Override
    public void onInitializeClient() {
        KeyBindingHelper.registerKeyBinding(OPEN_MELVAVO);
        FabricMelvaVoClientNetwork.registerClient();
        // Requests made through ClientNetworkTransport go to
        // FabricMelvaVoClientNetwork.requestFromServer.
        ClientNetworkTransport.install(FabricMelvaVoClientNetwork::requestFromServer);
        // Clearing on disconnect stops state from one server session carrying into the next.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ClientNetworkState.clear());

        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            // The loop calls method_1436 until it returns false, so every pending trigger is
            // consumed within this tick instead of carrying over.
            while (OPEN_MELVAVO.method_1436()) {
                class_310 client = class_310.method_1551();
                // Once the screen is set, field_1755 is no longer null, so later triggers in the
                // same loop open nothing.
                if (client.field_1755 == null) {
                    client.method_1507(new MelvaVoOverviewScreen(null));
                }
            }
        });
    }
}
