// Stand-in for Minecraft's Shapes: builds voxel shapes from boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

/**
 * Builds shapes that just hold a fixed list of boxes.
 */
public final class Shapes {
    private static final VoxelShape EMPTY = of(List.of());
    private static final VoxelShape BLOCK = box(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return of(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    /**
     * Unlike Minecraft, this stub only concatenates both box lists, without merging overlaps.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        boxes.addAll(second.toAabbs());
        return of(boxes);
    }

    private static VoxelShape of(List<AABB> boxes) {
        List<AABB> copy = List.copyOf(boxes);
        return new VoxelShape() {
            @Override
            public List<AABB> toAabbs() {
                return copy;
            }
        };
    }
}
