// Stand-in for Minecraft's VoxelShape: a block's shape as a union of boxes in block units.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public abstract class VoxelShape {
    public abstract List<AABB> toAabbs();

    public boolean isEmpty() {
        return toAabbs().isEmpty();
    }
}
