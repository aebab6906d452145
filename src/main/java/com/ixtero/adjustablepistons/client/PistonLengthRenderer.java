/*
 * Draws a HUD line under the crosshair while the player looks at an adjustable piston, showing the
 * cached length and maximum from ClientPistonLengths. While the player looks, queryLength asks the
 * server for the piston's length and throttles those requests. The value shown is whatever the
 * cache holds until a reply updates it.
 */
package com.ixtero.adjustablepistons.client;

import com.ixtero.adjustablepistons.EmberAdjustablePistons;
import com.ixtero.adjustablepistons.net.QueryPistonLengthPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class PistonLengthRenderer {
    /**
     * Starts at Long.MIN_VALUE so the first looked-at position differs from it and triggers a
     * query.
     */
    private static long lastQueryPos = Long.MIN_VALUE;
    private static long lastQueryTime;

    private PistonLengthRenderer() {
    }

    public static void render(final GuiGraphicsExtractor graphics, final DeltaTracker deltaTracker) {
        final Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.hitResult == null || client.hitResult.getType() != HitResult.Type.BLOCK) {
            return;
        }

        final BlockHitResult hit = (BlockHitResult) client.hitResult;
        final BlockPos pos = hit.getBlockPos();
        final BlockState state = client.level.getBlockState(pos);

        if (!EmberAdjustablePistons.isAdjustablePiston(state)) {
            return;
        }

        queryLength(pos);

        final int length = ClientPistonLengths.get(pos);
        final String text = length + " / " + ClientPistonLengths.getMaximum(pos) + "  |  Crafter: configure";
        // Centers the text horizontally and places it 10 pixels below the screen's middle.
        final int x = graphics.guiWidth() / 2 - client.font.width(text) / 2;
        final int y = graphics.guiHeight() / 2 + 10;

        graphics.text(client.font, text, x, y, 0xFFFFFFFF, true);
    }

    private static void queryLength(final BlockPos pos) {
        final long now = System.currentTimeMillis();
        final long posLong = pos.asLong();

        // Sends a query when the target position changes or when more than 500 ms have passed
        // since the last one. Looking at one piston therefore queries about twice a second, while
        // switching to another piston queries at once.
        if (posLong != lastQueryPos || now - lastQueryTime > 500L) {
            ClientPlayNetworking.send(new QueryPistonLengthPayload(pos));
            lastQueryPos = posLong;
            lastQueryTime = now;
        }
    }
}
