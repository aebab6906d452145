/*
 * Runs at the start of PistonBaseBlock.checkIfExtend. On the server, an adjustable piston whose
 * stored length is above MIN_LENGTH is passed to LongPistonController, and the vanilla check is
 * cancelled. Any other piston, and every piston at MIN_LENGTH or below, falls through to vanilla.
 */
package com.ixtero.adjustablepistons.mixin;

import com.ixtero.adjustablepistons.EmberAdjustablePistons;
import com.ixtero.adjustablepistons.LongPistonController;
import com.ixtero.adjustablepistons.PistonLengthData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PistonBaseBlock.class)
public abstract class PistonBaseBlockMixin {
	@Inject(method = "checkIfExtend", at = @At("HEAD"), cancellable = true)
	private void emberAdjustablePistons$useLongPiston(
			Level level,
			BlockPos pos,
			BlockState state,
			CallbackInfo ci) {
		// Length data lives only on the server, so the client side and other pistons keep
		// vanilla behavior.
		if (level.isClientSide() || !EmberAdjustablePistons.isAdjustablePiston(state)) {
			return;
		}

		// Past the isClientSide check the level is a server level, and both casts rely on that.
		int length = PistonLengthData.get((ServerLevel) level).getLength(pos);

		if (length <= EmberAdjustablePistons.MIN_LENGTH) {
			return;
		}

		LongPistonController.onNeighborChanged((ServerLevel) level, pos, state);
		// Cancelling after the controller runs keeps vanilla from running its own extend check for
		// the same update.
		ci.cancel();
	}
}
