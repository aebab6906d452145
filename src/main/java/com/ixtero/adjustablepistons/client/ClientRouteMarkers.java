/*
 * Static client-side holder for the selected piston's facing and route marker positions.
 * setSelectedRoute replaces all three values together and copies the marker list, so later changes
 * to the caller's list do not show here. hasSelection stays false until a non-null piston position
 * is set.
 */
package com.ixtero.adjustablepistons.client;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Client-side copy of the selected piston's facing and route marker positions.
 */
public final class ClientRouteMarkers {
    private ClientRouteMarkers() {
    }

    private static BlockPos selectedPiston;
    private static Direction selectedFacing = Direction.NORTH;
    private static List<BlockPos> markers = List.of();

    public static void setSelectedRoute(final BlockPos pistonPos,
                                        final Direction facing,
                                        final List<BlockPos> routeMarkers) {
        selectedPiston = pistonPos;
        selectedFacing = facing;
        markers = List.copyOf(routeMarkers);
    }

    public static boolean hasSelection() {
        return selectedPiston != null;
    }

    public static Direction selectedFacing() {
        return selectedFacing;
    }

    public static List<BlockPos> markers() {
        return markers;
    }
}
