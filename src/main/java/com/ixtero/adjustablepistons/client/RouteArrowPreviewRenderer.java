/*
 * Draws arrow gizmos in the world while the player holds shears in either hand: one above a
 * looked-at adjustable piston whose cached length is above 1, and one above each selected route
 * marker, pointing the selected facing. findHoveredMarkerIndex uses the same arrow centers to pick
 * the marker nearest the player's line of sight. Each arrow is drawn twice, in two perpendicular
 * planes, so it can be seen from any side.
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
	private static final float LINE_WIDTH = 0.015F;
	/**
	 * Arrow geometry in blocks: it floats 0.82 above the block center, is 0.34 long, with a head
	 * 0.13 long reaching 0.11 to each side.
	 */
	private static final double HEIGHT = 0.82D;
	private static final double LENGTH = 0.34D;
	private static final double HEAD_LENGTH = 0.13D;
	private static final double HEAD_WIDTH = 0.11D;

	private RouteArrowPreviewRenderer() {
	}

	public static void render(LevelRenderContext context) {
		Minecraft client = Minecraft.getInstance();
		if (client.level == null || client.player == null) return;
		if (!client.player.getMainHandItem().is(Items.SHEARS) && !client.player.getOffhandItem().is(Items.SHEARS)) return;

		DrawableGizmoPrimitives gizmos = new DrawableGizmoPrimitives();
		addLookedAtPistonPreview(client, gizmos);
		addSelectedRouteMarkers(gizmos);
		gizmos.submit(context.submitNodeCollector(), context.levelState().cameraRenderState, false);
	}

	public static int findHoveredMarkerIndex(Minecraft client) {
		// Returns -1 when there is no player, no selection, or no marker close enough to the view
		// ray.
		if (client.player == null || !ClientRouteMarkers.hasSelection()) return -1;

		Vec3 eye = client.player.getEyePosition();
		// Normalized so the dot product below gives distance along the ray in blocks.
		Vec3 view = client.player.getViewVector(1.0F).normalize();
		double range = client.player.blockInteractionRange();
		// A marker must pass within 0.18 blocks of the view ray to count; the closest one wins.
		double bestDistance = 0.18D;
		int bestIndex = -1;
		for (int i = 0; i < ClientRouteMarkers.markers().size(); i++) {
			Vec3 center = arrowCenter(ClientRouteMarkers.markers().get(i));
			Vec3 toMarker = center.subtract(eye);
			double alongRay = toMarker.dot(view);
			// Markers behind the eye or past block interaction range are skipped.
			if (alongRay < 0.0D || alongRay > range) continue;
			// Example: eye at the origin looking along +X, marker center at (3, 0.1, 0): alongRay
			// is 3, the closest point is (3, 0, 0), distance 0.1 is under 0.18, so it qualifies.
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
		if (client.hitResult == null || client.hitResult.getType() != HitResult.Type.BLOCK) return;
		BlockHitResult hit = (BlockHitResult) client.hitResult;
		BlockPos pos = hit.getBlockPos();
		BlockState state = client.level.getBlockState(pos);
		// Only adjustable pistons with a cached length above 1 get an arrow.
		if (!EmberAdjustablePistons.isAdjustablePiston(state) || ClientPistonLengths.get(pos) <= 1) return;
		addArrow(gizmos, arrowCenter(pos), state.getValue(PistonBaseBlock.FACING));
	}

	private static void addSelectedRouteMarkers(DrawableGizmoPrimitives gizmos) {
		if (!ClientRouteMarkers.hasSelection()) return;
		for (BlockPos marker : ClientRouteMarkers.markers()) {
			addArrow(gizmos, arrowCenter(marker), ClientRouteMarkers.selectedFacing());
		}
	}

	private static void addArrow(DrawableGizmoPrimitives gizmos, Vec3 center, Direction facing) {
		Vec3 forward = Vec3.atLowerCornerOf(facing.getUnitVec3i()).normalize();
		Vec3 side = sideVector(facing);
		addArrow(gizmos, center, forward, side);
		// The second copy uses the axis perpendicular to both forward and side, so the head
		// appears in two crossed planes.
		addArrow(gizmos, center, forward, forward.cross(side).normalize());
	}

	private static void addArrow(DrawableGizmoPrimitives gizmos, Vec3 center, Vec3 forward, Vec3 side) {
		// The shaft runs 0.17 back and 0.17 ahead of the center; each head line goes from the tip
		// to a point 0.13 back and 0.11 to one side.
		Vec3 start = center.add(forward.scale(-LENGTH / 2.0D));
		Vec3 tip = center.add(forward.scale(LENGTH / 2.0D));
		Vec3 neck = tip.add(forward.scale(-HEAD_LENGTH));
		Vec3 left = neck.add(side.scale(HEAD_WIDTH));
		Vec3 right = neck.add(side.scale(-HEAD_WIDTH));

		gizmos.addLine(start, tip, ARROW_COLOR, LINE_WIDTH);
		gizmos.addLine(tip, left, ARROW_COLOR, LINE_WIDTH);
		gizmos.addLine(tip, right, ARROW_COLOR, LINE_WIDTH);
	}

	private static Vec3 sideVector(Direction facing) {
		// Vertical facings have no horizontal quarter turn, so +X is used as the side.
		if (facing.getAxis() == Direction.Axis.Y) return new Vec3(1.0D, 0.0D, 0.0D);
		Vec3 forward = Vec3.atLowerCornerOf(facing.getUnitVec3i()).normalize();
		// Rotates forward a quarter turn about Y: NORTH (0, 0, -1) gives (1, 0, 0).
		return new Vec3(-forward.z, 0.0D, forward.x).normalize();
	}

	private static Vec3 arrowCenter(BlockPos pos) {
		// Pistons and markers share this point, so hover picking matches where the arrows are
		// drawn.
		return Vec3.atCenterOf(pos).add(0.0D, HEIGHT, 0.0D);
	}
}
