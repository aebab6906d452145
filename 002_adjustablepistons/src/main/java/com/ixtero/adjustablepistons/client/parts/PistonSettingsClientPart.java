/*
 * Wires the client side of piston settings. A length payload stores the length for its position in
 * ClientPistonLengths. An open payload shows PistonConfigScreen with the sent position, length and
 * locked flag. A HUD element drawn by PistonLengthRenderer is attached right after the vanilla
 * crosshair, under the id ember_adjustable_pistons:piston_length.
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
		ClientPlayNetworking.registerGlobalReceiver(PistonLengthPayload.TYPE, (payload, context) -> {
			// execute hands the update to the client's main thread, where the stored lengths are
			// read while rendering.
			context.client().execute(() -> ClientPistonLengths.set(payload.pos(), payload.length()));
		});

		ClientPlayNetworking.registerGlobalReceiver(OpenPistonConfigPayload.TYPE, (payload, context) -> {
			context.client().execute(() -> {
				Minecraft client = context.client();

				// Opening the screen replaces any screen that is open now.
				client.setScreenAndShow(new PistonConfigScreen(payload.pos(), payload.length(), payload.locked()));
			});
		});

		HudElementRegistry.attachElementAfter(
				VanillaHudElements.CROSSHAIR,
				Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "piston_length"),
				PistonLengthRenderer::render);
	}
}
