/*
 * Client entry point: at client start it only initializes the client hub.
 * initializeLegacyClientPart separately registers a global receiver for long-piston render
 * payloads. Each payload is queued through the client's execute to store the position's length and
 * extended flag in ClientPistonLengths.
 */
package com.ixtero.adjustablepistons.client;

import com.ixtero.adjustablepistons.client.hub.AdjustablePistonClientHub;
import com.ixtero.adjustablepistons.net.LongPistonRenderPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class EmberAdjustablePistonsClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        AdjustablePistonClientHub.initialize();
    }

    public static void initializeLegacyClientPart() {
        ClientPlayNetworking.registerGlobalReceiver(LongPistonRenderPayload.TYPE, (payload, context) -> {
            context.client().execute(() -> ClientPistonLengths.setRenderState(
                    payload.pos(),
                    payload.length(),
                    payload.extended()
            ));
        });
    }
}
