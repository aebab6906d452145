/*
 * Intercepts mouse scrolling on the client. While the player holds a crafter and looks at an
 * adjustable piston, the wheel changes that piston's length instead of doing its normal scroll
 * action.
 */
package com.ixtero.adjustablepistons.mixin.client;

import com.ixtero.adjustablepistons.EmberAdjustablePistons;
import com.ixtero.adjustablepistons.client.ClientPistonLengths;
import com.ixtero.adjustablepistons.net.AdjustPistonPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {
    /**
     * Runs at the start of onScroll. Returning without cancel leaves normal scrolling untouched,
     * while cancel stops it.
     */
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void emberAdjustablePistons$scrollPiston(long window, double horizontal, double vertical, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.hitResult == null || client.hitResult.getType() != HitResult.Type.BLOCK) {
            return;
        }

        BlockHitResult hit = (BlockHitResult) client.hitResult;
        BlockPos pos = hit.getBlockPos();
        BlockState state = client.level.getBlockState(pos);
        // A zero vertical amount, such as a purely horizontal scroll, is ignored.
        if (!EmberAdjustablePistons.isAdjustablePiston(state) || vertical == 0.0) {
            return;
        }

        if (client.player == null || (!client.player.getMainHandItem().is(Items.CRAFTER) && !client.player.getOffhandItem().is(Items.CRAFTER))) {
            return;
        }

        // An extended piston, or one marked active locally, cannot change length. The scroll is
        // still cancelled, so it is consumed and only shows the message.
        if (state.getValue(PistonBaseBlock.EXTENDED) || ClientPistonLengths.isActive(pos)) {
            client.player.sendOverlayMessage(Component.literal("Retract piston before changing length."));
            ci.cancel();
            return;
        }

        // Only the direction counts: vertical 3.0 gives +1 and -0.5 gives -1. The local value is
        // adjusted first so the overlay shows the new length at once, and the server receives the
        // delta rather than a total.
        int delta = vertical > 0.0 ? 1 : -1;
        ClientPistonLengths.adjust(pos, delta);
        int length = ClientPistonLengths.get(pos);
        client.player.sendOverlayMessage(Component.literal("Piston Length: " + length + " blocks (right-click with Crafter for menu)"));
        ClientPlayNetworking.send(new AdjustPistonPayload(pos, delta));
        ci.cancel();
    }
}
