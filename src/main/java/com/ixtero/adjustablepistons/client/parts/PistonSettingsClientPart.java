/*
 * Handles the client end of piston settings. Both packet receivers store the server's length and
 * maximum in ClientPistonLengths. The config packet also refreshes a PistonConfigScreen already
 * open for that position, or else opens a new one. A HUD element drawn after the crosshair calls
 * PistonLengthRenderer.render. Receivers pass their work to client().execute, so the cache and
 * screens are touched only on the client thread.
 */
package com.ixtero.adjustablepistons.client.parts;

import com.ixtero.adjustablepistons.client.ClientPistonLengths;
import com.ixtero.adjustablepistons.client.PistonConfigScreen;
import com.ixtero.adjustablepistons.client.PistonLengthRenderer;
import com.ixtero.adjustablepistons.hub.ModPart;
import com.ixtero.adjustablepistons.net.OpenPistonConfigPayload;
import com.ixtero.adjustablepistons.net.PistonLengthPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class PistonSettingsClientPart implements ModPart {
    @Override
    public String id() {
        return "piston-settings-client";
    }

    @Override
    public void initialize() {
        // A length-only update refreshes the cache and never opens or updates a screen.
        ClientPlayNetworking.registerGlobalReceiver(PistonLengthPayload.TYPE, (payload, context) -> {
            context.client().execute(() -> ClientPistonLengths.set(payload.pos(), payload.length(), payload.maxLength()));
        });

        ClientPlayNetworking.registerGlobalReceiver(OpenPistonConfigPayload.TYPE, (payload, context) -> {
            context.client().execute(() -> {
                Minecraft client = context.client();
                // The cache is written whether or not a screen is open.
                ClientPistonLengths.set(payload.pos(), payload.length(), payload.maxLength());

                // When activeFor finds a screen for this position, updateFromServer gives it the
                // server values. When it returns null, a new screen is built from the same six
                // setting fields.
                PistonConfigScreen existingScreen = PistonConfigScreen.activeFor(payload.pos());

                if (existingScreen != null) {
                    existingScreen.updateFromServer(
                            payload.length(),
                            payload.maxLength(),
                            payload.pushLimit(),
                            payload.locked(),
                            payload.riderEnabled(),
                            payload.pumpMode()
                    );
                } else {
                    client.setScreenAndShow(new PistonConfigScreen(
                            payload.pos(),
                            payload.length(),
                            payload.maxLength(),
                            payload.pushLimit(),
                            payload.locked(),
                            payload.riderEnabled(),
                            payload.pumpMode()
                    ));
                }
            });
        });

        // The element id lives under the mod namespace. Attaching after CROSSHAIR draws it right
        // after the crosshair in HUD order.
        HudElementRegistry.attachElementAfter(
                VanillaHudElements.CROSSHAIR,
                Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "piston_length"),
                PistonLengthRenderer::render
        );
    }
}
