// Stand-in for Minecraft's Fluid: a kind of fluid, with its default fluid state.
package net.minecraft.world.level.material;

public abstract class Fluid {
    private final FluidState defaultState = new FluidState(this, true);

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean isEmpty() {
        return false;
    }
}
