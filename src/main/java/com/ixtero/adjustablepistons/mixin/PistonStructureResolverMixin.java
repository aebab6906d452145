/*
 * Swaps the literal 12 in PistonStructureResolver.addBlockLine, vanilla's push limit, for the
 * value EchoPushLimitContext.currentLimit returns at the time of the call. Every use of 12 in that
 * method takes the new value.
 */
package com.ixtero.adjustablepistons.mixin;

import com.ixtero.adjustablepistons.EchoPushLimitContext;

import net.minecraft.world.level.block.piston.PistonStructureResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(PistonStructureResolver.class)
public abstract class PistonStructureResolverMixin {
	@ModifyConstant(method = "addBlockLine", constant = @Constant(intValue = 12))
	private int ember$useEchoPushLimit(int vanillaLimit) {
		return EchoPushLimitContext.currentLimit();
	}
}
