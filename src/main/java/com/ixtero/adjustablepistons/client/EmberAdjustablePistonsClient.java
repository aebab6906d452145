/*
 * Client setup: at mod client init it hands setup to the client hub, while a separate static
 * method registers the moving-piston entity renderer, the air-route marker preview, two
 * server-to-client packet receivers and an end-of-tick hook. Each receiver moves its work onto the
 * client thread with execute before it touches client state. The render payload updates the cached
 * piston render state, may start a chain-physics pause and refreshes an open config screen for
 * that piston; the rider payload hands a target position to rider motion.
 */
package com.ixtero.adjustablepistons.client;

import com.ixtero.adjustablepistons.EmberAdjustablePistons;
import com.ixtero.adjustablepistons.client.hub.AdjustablePistonClientHub;
import com.ixtero.adjustablepistons.net.LongPistonRenderPayload;
import com.ixtero.adjustablepistons.net.RiderMotionPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class EmberAdjustablePistonsClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		AdjustablePistonClientHub.initialize();
	}

	public static void initializeLegacyClientPart() {
		EntityRendererRegistry.register(EmberAdjustablePistons.MOVING_PISTON_BLOCK, MovingPistonBlockRenderer::new);
		AirRouteMarkerPreviewRenderer.initialize();

		ClientPlayNetworking.registerGlobalReceiver(LongPistonRenderPayload.TYPE, (payload, context) -> context.client().execute(() -> {
			// Read before setRenderState so the check below sees the state from before this
			// payload.
			boolean wasActive = ClientPistonLengths.isActive(payload.pos());
			ClientPistonLengths.setRenderState(payload.pos(), payload.length(), payload.extended());
			// Only an extending move, one of a piston not already active, pauses chain physics; the
			// route length sets how long the pause lasts.
			if (payload.extended() && !wasActive) PhysicsModCompat.pauseForMovement(payload.length());
			PistonConfigScreen screen = PistonConfigScreen.activeFor(payload.pos());
			if (screen != null) screen.updateMovementLock(payload.extended());
		}));
		ClientPlayNetworking.registerGlobalReceiver(RiderMotionPayload.TYPE, (payload, context) -> context.client().execute(() -> {
			Minecraft client = context.client();
			// Rider packets that arrive with no local player are dropped.
			if (client.player == null) {
				return;
			}

			Vec3 target = new Vec3(payload.x(), payload.y(), payload.z());
			ClientRiderMotion.attachTo(target);
		}));
		// Runs once per client tick; PhysicsModCompat.tick counts down the pause that the render
		// payload receiver above starts.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			ClientRiderMotion.tick(client);
			AirRouteMarkerPreviewRenderer.tick(client);
			PhysicsModCompat.tick(client);
		});
	}
}
