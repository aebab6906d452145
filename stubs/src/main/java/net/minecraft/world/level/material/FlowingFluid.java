// Stand-in for Minecraft's FlowingFluid: a fluid with a source and a flowing form.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

public class FlowingFluid extends Fluid {
    private final boolean source;
    private final Supplier<FlowingFluid> sourceFluid;

    FlowingFluid(boolean source, Supplier<FlowingFluid> sourceFluid) {
        this.source = source;
        this.sourceFluid = sourceFluid;
    }

    public boolean isSource() {
        return source;
    }

    public FluidState getSource(boolean falling) {
        // falling is ignored, unlike Minecraft.
        return sourceFluid.get().defaultFluidState();
    }
}
