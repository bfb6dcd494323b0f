/*
 * Mixin into MinecraftServer that pairs ServerReloadLifecycle.begin and end calls around the
 * future returned by method_29439, keyed by the server instance.
 */
package com.melvavo.mixin;

import com.melvavo.runtime.ServerReloadLifecycle;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MinecraftServer.class)
public abstract class MinecraftServerReloadMixin {
    /**
     * Marks a server data reload as running until its returned future completes.
     */
    @Inject(method = "method_29439", at = @At("RETURN"))
    private void melvavo$trackReload(
            Collection<String> selectedIds,
            CallbackInfoReturnable<CompletableFuture<Void>> callback
    ) {
        CompletableFuture<Void> future = callback.getReturnValue();
        // A null return leaves nothing to track, so neither begin nor end is called.
        if (future == null) {
            return;
        }
        MinecraftServer server = (MinecraftServer) (Object) this;
        ServerReloadLifecycle.begin(server);
        // begin must run first because whenComplete on a future that has already finished calls
        // end at once on this thread. end also fires on failure, since the throwable is ignored.
        future.whenComplete((ignored, throwable) -> ServerReloadLifecycle.end(server));
    }
}
