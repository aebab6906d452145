/*
 * Exposes Display's setPosRotInterpolationDuration as ember$setPosRotInterpolationDuration, so
 * code can cast a display entity to this interface and set that duration.
 */
package com.ixtero.adjustablepistons.mixin;

import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.class)
public interface DisplayAccessor {
    @Invoker("setPosRotInterpolationDuration")
    void ember$setPosRotInterpolationDuration(int duration);
}
