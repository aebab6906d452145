// Stand-in for Minecraft's FluidState: the fluid in a block cell, if any.
package net.minecraft.world.level.material;

public final class FluidState {
    private final Fluid type;
    private final boolean source;

    FluidState(Fluid type, boolean source) {
        this.type = type;
        this.source = source;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type.isEmpty();
    }

    public boolean isSource() {
        return !isEmpty() && type instanceof FlowingFluid flowing && flowing.isSource() && source;
    }
}
