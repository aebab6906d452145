// Stand-in for Minecraft's Fluids: empty, water and lava, each as source and flowing.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid() {
        @Override
        public boolean isEmpty() {
            return true;
        }
    };
    public static final FlowingFluid WATER = new FlowingFluid(true, () -> Fluids.WATER);
    public static final FlowingFluid FLOWING_WATER = new FlowingFluid(false, () -> Fluids.WATER);
    public static final FlowingFluid LAVA = new FlowingFluid(true, () -> Fluids.LAVA);
    public static final FlowingFluid FLOWING_LAVA = new FlowingFluid(false, () -> Fluids.LAVA);

    private Fluids() {
    }
}
