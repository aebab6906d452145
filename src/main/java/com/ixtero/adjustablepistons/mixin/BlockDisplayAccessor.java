/*
 * Exposes Display.BlockDisplay's setBlockState as ember$setBlockState, so code can cast a block
 * display entity to this interface and change the block state it shows.
 */
package com.ixtero.adjustablepistons.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.BlockDisplay.class)
public interface BlockDisplayAccessor {
    @Invoker("setBlockState")
    void ember$setBlockState(BlockState state);
}
