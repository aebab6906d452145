/*
 * Draws arrow gizmos above adjustable pistons while the player holds shears in either hand, and
 * finds which route marker the crosshair ray points at. Each frame render builds a new gizmo
 * batch. It adds one arrow over the looked-at adjustable piston along its FACING, then one arrow
 * over every selected route marker along the selected facing, and submits the batch with the
 * camera state. Each arrow is two crossed three-line shapes. Drawing and hit testing share
 * arrowCenter, so a pick lines up with what is drawn.
 */
package com.ixtero.adjustablepistons.client;

import com.ixtero.adjustablepistons.EmberAdjustablePistons;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class RouteArrowPreviewRenderer {
	private static final int ARROW_COLOR = 0xB0FFD37A;
	private static final float LINE_WIDTH = 2.0F;
	/**
	 * Lifts the arrow 0.82 above the block center, which puts it 0.32 above the top face.
	 */
	private static final double HEIGHT = 0.82D;
	private static final double LENGTH = 0.34D;
	private static final double HEAD_LENGTH = 0.13D;
	private static final double HEAD_WIDTH = 0.11D;

	private RouteArrowPreviewRenderer() {
	}

	public static void render(LevelRenderContext context) {
		Minecraft client = Minecraft.getInstance();

		if (client.level == null || client.player == null) {
			return;
		}

		// Without shears in either hand nothing is drawn, not even the selected route markers.
		if (!client.player.getMainHandItem().is(Items.SHEARS) && !client.player.getOffhandItem().is(Items.SHEARS)) {
			return;
		}

		DrawableGizmoPrimitives gizmos = new DrawableGizmoPrimitives();
		addLookedAtPistonPreview(client, gizmos);
		addSelectedRouteMarkers(gizmos);
		gizmos.submit(context.submitNodeCollector(), context.levelState().cameraRenderState, false);
	}

	/**
	 * Projects each marker center onto the normalized look ray and skips markers behind the eye or
	 * beyond the block interaction range. Among the rest it picks the marker closest to the ray,
	 * if that distance is under 0.18. Because the comparison is strict, a marker 0.1 off the ray
	 * beats one 0.15 off, and on a tie the earlier index wins. Returns -1 with no selection, no
	 * player or no match.
	 */
	public static int findHoveredMarkerIndex(Minecraft client) {
		if (client.player == null || !ClientRouteMarkers.hasSelection()) {
			return -1;
		}

		Vec3 eye = client.player.getEyePosition();
		Vec3 view = client.player.getViewVector(1.0F).normalize();
		double range = client.player.blockInteractionRange();
		// Starts at the pick radius, so the running best also serves as the cutoff.
		double bestDistance = 0.18D;
		int bestIndex = -1;

		for (int i = 0; i < ClientRouteMarkers.markers().size(); i++) {
			Vec3 center = arrowCenter(ClientRouteMarkers.markers().get(i));
			Vec3 toMarker = center.subtract(eye);
			double alongRay = toMarker.dot(view);

			if (alongRay < 0.0D || alongRay > range) {
				continue;
			}

			Vec3 closest = eye.add(view.scale(alongRay));
			double distance = center.distanceTo(closest);

			if (distance < bestDistance) {
				bestDistance = distance;
				bestIndex = i;
			}
		}

		return bestIndex;
	}

	private static void addLookedAtPistonPreview(Minecraft client, DrawableGizmoPrimitives gizmos) {
		if (client.hitResult == null || client.hitResult.getType() != HitResult.Type.BLOCK) {
			return;
		}

		BlockHitResult hit = (BlockHitResult) client.hitResult;
		BlockPos pos = hit.getBlockPos();
		BlockState state = client.level.getBlockState(pos);

		// Only adjustable pistons whose client-side length is above one get a preview.
		if (!EmberAdjustablePistons.isAdjustablePiston(state) || ClientPistonLengths.get(pos) <= 1) {
			return;
		}

		addArrow(gizmos, arrowCenter(pos), state.getValue(PistonBaseBlock.FACING));
	}

	private static void addSelectedRouteMarkers(DrawableGizmoPrimitives gizmos) {
		if (!ClientRouteMarkers.hasSelection()) {
			return;
		}

		for (BlockPos marker : ClientRouteMarkers.markers()) {
			addArrow(gizmos, arrowCenter(marker), ClientRouteMarkers.selectedFacing());
		}
	}

	private static void addArrow(DrawableGizmoPrimitives gizmos, Vec3 center, Direction facing) {
		Vec3 forward = Vec3.atLowerCornerOf(facing.getUnitVec3i()).normalize();
		Vec3 side = sideVector(facing);

		addArrow(gizmos, center, forward, side);
		// The cross product gives a side at right angles to both forward and the first side, so
		// the two heads form a cross around the shaft. For UP this is (0,0,-1) against (1,0,0).
		addArrow(gizmos, center, forward, forward.cross(side).normalize());
	}

	private static void addArrow(DrawableGizmoPrimitives gizmos, Vec3 center, Vec3 forward, Vec3 side) {
		// The shaft spans LENGTH centered on the point, so start and tip sit 0.17 either side. The
		// neck is 0.13 back from the tip, and the barbs reach 0.11 out each way.
		Vec3 start = center.add(forward.scale(-LENGTH * 0.5D));
		Vec3 tip = center.add(forward.scale(LENGTH * 0.5D));
		Vec3 neck = tip.add(forward.scale(-HEAD_LENGTH));
		Vec3 left = neck.add(side.scale(HEAD_WIDTH));
		Vec3 right = neck.add(side.scale(-HEAD_WIDTH));

		gizmos.addLine(start, tip, ARROW_COLOR, LINE_WIDTH);
		gizmos.addLine(tip, left, ARROW_COLOR, LINE_WIDTH);
		gizmos.addLine(tip, right, ARROW_COLOR, LINE_WIDTH);
	}

	/**
	 * Vertical facings have no horizontal forward to turn, so they use the X axis. Other facings
	 * turn forward 90 degrees about Y, so NORTH (0,0,-1) gives (1,0,0).
	 */
	private static Vec3 sideVector(Direction facing) {
		if (facing.getAxis() == Direction.Axis.Y) {
			return new Vec3(1.0D, 0.0D, 0.0D);
		}

		Vec3 forward = Vec3.atLowerCornerOf(facing.getUnitVec3i()).normalize();
		return new Vec3(-forward.z, 0.0D, forward.x).normalize();
	}

	private static Vec3 arrowCenter(BlockPos pos) {
		return Vec3.atCenterOf(pos).add(0.0D, HEIGHT, 0.0D);
	}
}
