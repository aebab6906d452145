/*
 * Outlines air route marker blocks near the local player while either hand holds the marker item.
 * The client tick rebuilds a cached list of marker positions, and the render callback reads that
 * list each frame to draw one cube outline per position. The cache is refreshed when the player
 * moves into another block or after a fixed number of game ticks, so the cube scan does not run
 * every tick.
 */
package com.ixtero.adjustablepistons.client;

import com.ixtero.adjustablepistons.EmberAdjustablePistons;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Client-only preview for air route marker blocks.
 *
 * <p>This class only scans a small nearby area while the player is holding an air route marker
 * and outlines the marker blocks it finds.</p>
 */
public final class AirRouteMarkerPreviewRenderer {
    /**
     * The scan covers a cube 33 blocks wide on each axis around the player, which is 35,937 block
     * lookups per scan.
     */
    private static final int SCAN_RADIUS = 16;
    private static final int RESCAN_TICKS = 5;

    /**
     * Written only by scan and tick; render iterates a snapshot of it.
     */
    private static final List<BlockPos> visibleMarkers = new ArrayList<>();
    private static BlockPos lastScanCenter = BlockPos.ZERO;
    /**
     * Starts at 0, so the first tick with a marker held always scans, even when the player stands
     * at the origin.
     */
    private static long nextScanTime;

    private AirRouteMarkerPreviewRenderer() {
    }

    /**
     * Registers the outline renderer, and the route arrow preview, for the level submit collection
     * phase.
     */
    public static void initialize() {
        // Both callbacks share the same phase and run in registration order.
        LevelRenderEvents.COLLECT_SUBMITS.register(AirRouteMarkerPreviewRenderer::render);
        LevelRenderEvents.COLLECT_SUBMITS.register(RouteArrowPreviewRenderer::render);
    }

    /**
     * Rebuilds the small nearby marker cache while markers are being held.
     */
    public static void tick(Minecraft client) {
        if (client.level == null || client.player == null || !isHoldingMarker(client)) {
            visibleMarkers.clear();
            return;
        }

        BlockPos center = client.player.blockPosition();
        long now = client.level.getGameTime();
        // Game time 100 schedules the next timed rescan at 105; stepping into a new block rescans
        // sooner.
        if (!center.equals(lastScanCenter) || now >= nextScanTime) {
            scan(client, center);
            lastScanCenter = center;
            nextScanTime = now + RESCAN_TICKS;
        }
    }

    private static void render(LevelRenderContext context) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null || !isHoldingMarker(client)) {
            return;
        }

        Vec3 camera = context.gameRenderer().mainCamera().position();
        // Iterating a copy keeps the loop independent of any later change that scan makes to the
        // shared list.
        for (BlockPos marker : List.copyOf(visibleMarkers)) {
            context.poseStack().pushPose();
            // Positions are drawn relative to the camera, and the unit cube starts at its block's
            // minimum corner.
            context.poseStack().translate(marker.getX() - camera.x,
                    marker.getY() - camera.y,
                    marker.getZ() - camera.z);
            context.submitNodeCollector().submitShapeOutline(context.poseStack(),
                    Shapes.block(),
                    RenderTypes.linesTranslucent(),
                    0xFF42E8FF,
                    2.5f,
                    false);
            context.poseStack().popPose();
        }
    }

    private static boolean isHoldingMarker(Minecraft client) {
        return client.player.getMainHandItem().is(EmberAdjustablePistons.AIR_ROUTE_MARKER_ITEM)
                || client.player.getOffhandItem().is(EmberAdjustablePistons.AIR_ROUTE_MARKER_ITEM);
    }

    private static void scan(Minecraft client, BlockPos center) {
        visibleMarkers.clear();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -SCAN_RADIUS; x <= SCAN_RADIUS; x++) {
            for (int y = -SCAN_RADIUS; y <= SCAN_RADIUS; y++) {
                for (int z = -SCAN_RADIUS; z <= SCAN_RADIUS; z++) {
                    // The cursor is reused across iterations, so immutable() is needed to store a
                    // position that later offsets won't change.
                    cursor.setWithOffset(center, x, y, z);
                    if (client.level.getBlockState(cursor).is(EmberAdjustablePistons.AIR_ROUTE_MARKER)) {
                        visibleMarkers.add(cursor.immutable());
                    }
                }
            }
        }
    }
}
