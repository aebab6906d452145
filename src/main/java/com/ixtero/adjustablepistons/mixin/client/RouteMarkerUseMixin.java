/*
 * Lets a sneaking player holding shears in either hand remove the route marker under the cursor.
 * Instead of normal item use, the hovered marker's index is sent to the server.
 */
package com.ixtero.adjustablepistons.mixin.client;

import com.ixtero.adjustablepistons.client.RouteArrowPreviewRenderer;
import com.ixtero.adjustablepistons.net.RemoveRouteMarkerPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class RouteMarkerUseMixin {
    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void emberAdjustablePistons$removeHoveredRouteMarker(CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || !client.player.isShiftKeyDown()) {
            return;
        }

        if (!client.player.getMainHandItem().is(Items.SHEARS) && !client.player.getOffhandItem().is(Items.SHEARS)) {
            return;
        }

        // A negative index means no marker is hovered, and normal use goes on. Use is cancelled
        // only after the removal request has been sent.
        int markerIndex = RouteArrowPreviewRenderer.findHoveredMarkerIndex(client);
        if (markerIndex < 0) {
            return;
        }

        ClientPlayNetworking.send(new RemoveRouteMarkerPayload(markerIndex));
        ci.cancel();
    }
}
