/*
 * Client-side entry point. It points the client network transport at the request sender in
 * MelvaVoNetwork and registers an F8 key mapping. On each client tick it opens the overview screen
 * when the key was pressed and no other screen is showing, and on logout it clears the cached
 * client network state.
 */
package com.melvavo.client;

import com.melvavo.client.screen.MelvaVoOverviewScreen;
import com.melvavo.network.ClientNetworkState;
import com.melvavo.network.ClientNetworkTransport;
import com.melvavo.network.MelvaVoNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/** Client-only registration. */
@Mod(value = "melvavo", dist = Dist.CLIENT)
public final class ClientInit {
    /**
     * The default binding is F8; the two translation keys name the binding and its category in the
     * controls menu.
     */
    public static final KeyMapping OPEN_MELVAVO = new KeyMapping(
            "key.melvavo.open",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F8,
            "key.categories.melvavo");

    public ClientInit(IEventBus modBus) {
        ClientNetworkTransport.install(MelvaVoNetwork::requestFromServer);
        modBus.addListener(this::registerKeyMappings);
        NeoForge.EVENT_BUS.addListener(this::onClientTick);
        NeoForge.EVENT_BUS.addListener(this::onClientLogout);
    }

    private void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_MELVAVO);
    }

    private void onClientTick(ClientTickEvent.Post tick) {
        // Loops until consumeClick returns false, so every press queued since the last tick is
        // drained. Once the first press opens the screen, the remaining presses find a screen open
        // and are dropped, not deferred.
        while (OPEN_MELVAVO.consumeClick()) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.screen == null) {
                // Null is passed as the parent screen, since the screen is opened straight from
                // gameplay with nothing beneath it.
                minecraft.setScreen(new MelvaVoOverviewScreen(null));
            }
        }
    }

    /**
     * Runs when the player leaves a world or server, so whatever ClientNetworkState holds is
     * cleared before the next connection.
     */
    private void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientNetworkState.clear();
    }
}
