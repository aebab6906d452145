/*
 * Runs the server side of adjustable pistons whose arm reaches out several cells, following a
 * straight line or turning at air route markers, and pulls blocks back for the sticky variant.
 * Power changes start an extension or a retraction; after that, each piston is driven by an
 * animation that moves the arm one cell at a time, pushing or pulling blocks with the game's
 * piston structure resolver. Those block moves go through a small transaction that can restore
 * every block it wrote. Entity carries, rider moves and arm animations sit in per-level lists that
 * tick() advances in a fixed order. Saved routes, lengths and bonds live in separate data stores,
 * and clients get render payloads.
 */
package com.ixtero.adjustablepistons;

import com.ixtero.adjustablepistons.net.LongPistonRenderPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder: all state is in the static maps below and is shared by every level that
 * calls tick().
 */
public final class LongPistonController {
	private static final int VANILLA_PUSH_LIMIT = 12;
	/**
	 * Riders travel a quarter block per tick along the ride nodes, so a ride with three nodes (two
	 * segments) ends after 8 ticks.
	 */
	private static final double RIDER_SPEED_BLOCKS_PER_TICK = 0.25D;
	/**
	 * The arm gains or loses one cell every 4 ticks, so a five-cell route needs 20 ticks to extend
	 * fully, because the counter starts at 0 and the first step fires on the fourth tick.
	 */
	private static final int ARM_STEP_TICKS = 4;

	/**
	 * Rides scheduled after a sticky pull, one list per level. The weak keys let an entry go once
	 * nothing else holds the ServerLevel. synchronizedMap covers only the map calls themselves.
	 */
	private static final Map<ServerLevel, List<RiderMove>> ACTIVE_RIDES =
			Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Queued entity moves that are spread over several ticks. They are filled by
	 * BlockTransaction.commit and drained by tickEntityCarries.
	 */
	private static final Map<ServerLevel, List<EntityCarry>> ACTIVE_ENTITY_CARRIES =
			Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * One running extension or retraction per piston position. While a piston has an entry here,
	 * its power handling is skipped.
	 */
	private static final Map<ServerLevel, List<ArmAnimation>> ACTIVE_ARM_ANIMATIONS =
			Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Maps a piston position (as a long) to the game tick of its last blocked-notice, so the same
	 * piston messages players at most once per 40 ticks.
	 */
	private static final Map<Long, Long> NOTICE_TICKS = new HashMap<>();
	/**
	 * Counts calls to tick() across all levels, so each 200th call runs the cleanup sweep on
	 * whichever level made that call.
	 */
	private static int cleanupTicker;

	private LongPistonController() {
	}

	/**
	 * Called once per level tick. It advances the running motions first, then sweeps the data
	 * stores every 200 calls, then checks power for every stored piston longer than one cell.
	 */
	public static void tick(ServerLevel level) {
		// Because rides and carries tick before the animations, any ride or carry scheduled during
		// tickArmAnimations first moves on the next tick.
		tickRiders(level);
		tickEntityCarries(level);
		tickArmAnimations(level);
		PistonLengthData lengthData = PistonLengthData.get(level);
		cleanupTicker++;
		// The sweep asks each store to drop entries whose piston or bonded block is gone. It uses
		// the shared counter.
		if (cleanupTicker % 200 == 0) {
			lengthData.removeMissingPistons(level);
			PistonModeData.get(level).removeMissingPistons(level);
			PistonRouteData.get(level).removeMissingPistons(level);
			PistonCapacityData.get(level).removeMissingPistons(level);
			PistonBondData.get(level).removeMissingBlocks(level);
		}

		// Entries come from the length store, so a piston that has no stored length never reaches
		// handlePower from here.
		for (Map.Entry<Long, Integer> entry : lengthData.entries()) {
			BlockPos pos = BlockPos.of(entry.getKey());
			BlockState state = level.getBlockState(pos);
			// Length 1 is left to normal behaviour, and animating pistons are skipped so that a
			// power check cannot restart an arm mid-motion.
			if (!EmberAdjustablePistons.isAdjustablePiston(state) || entry.getValue() <= 1
					|| isArmAnimating(level, pos)) {
				if (!EmberAdjustablePistons.isAdjustablePiston(state)) {
					// The piston block is gone: its arm and head blocks are removed and its route
					// data is cleared, without putting markers back.
					clearSavedExtension(level, pos, false);
				}
				continue;
			}

			handlePower(level, pos, state, entry.getValue());
		}
	}

	/**
	 * Retracts at the old length first, then re-checks power at the new one. With no saved route,
	 * retract clears the straight arm and writes EXTENDED=false, so the fresh state read below
	 * lets a powered piston extend again. With a saved route, retract starts an animation and
	 * handlePower returns at once.
	 */
	public static void onLengthChanged(ServerLevel level, BlockPos pos, BlockState state, int oldLength, int newLength) {
		if (oldLength > 1 && oldLength != newLength) {
			retract(level, pos, state, oldLength);
		}
		if (newLength > 1) {
			// Reapply extension if the piston is currently powered at the new length.
			handlePower(level, pos, level.getBlockState(pos), newLength);
		}
	}

	/**
	 * Only pistons with a stored length above 1 react. Other pistons are ignored here.
	 */
	public static void onNeighborChanged(ServerLevel level, BlockPos pos, BlockState state) {
		int length = PistonLengthData.get(level).getLength(pos);
		if (length > 1) {
			handlePower(level, pos, state, length);
		}
	}

	/**
	 * A length change is refused while the base shows EXTENDED, while a route is saved, or while
	 * an arm block or a head facing the same way sits straight ahead. The scan covers at most 16
	 * cells, so for length 20 only cells 1 to 16 are checked.
	 */
	public static boolean isLengthChangeLocked(ServerLevel level, BlockPos pos, BlockState state, int length) {
		if (EmberAdjustablePistons.isExtended(state)) {
			return true;
		}

		if (!PistonRouteData.get(level).getPath(pos).isEmpty()) {
			return true;
		}

		if (length <= 1) {
			return false;
		}

		Direction direction = state.getValue(BlockStateProperties.FACING);
		for (int i = 1; i <= Math.min(length, 16); i++) {
			BlockState extensionState = level.getBlockState(pos.relative(direction, i));
			if (EmberAdjustablePistons.isInternalArm(extensionState) || isMatchingHead(extensionState, direction)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decides from the live neighbour signal: powered and retracted extends, unpowered and
	 * extended retracts, and powered and extended rebuilds the arm blocks from the saved route.
	 * Unpowered and retracted does nothing.
	 */
	private static void handlePower(ServerLevel level, BlockPos pos, BlockState state, int length) {
		if (isArmAnimating(level, pos)) {
			return;
		}

		boolean powered = level.hasNeighborSignal(pos);
		boolean extended = state.getValue(BlockStateProperties.EXTENDED);
		if (powered && !extended) {
			extend(level, pos, state, length);
		} else if (!powered && extended) {
			retract(level, pos, state, length);
		} else if (powered) {
			repairSavedExtension(level, pos, state);
		}
	}

	/**
	 * Only plans the extension and starts the animation; blocks are pushed later, one cell per
	 * step in advanceExtensionStep. The base flag is written first, inside a transaction, so an
	 * exception while saving the route or starting the animation restores the base and clears the
	 * route.
	 */
	private static void extend(ServerLevel level, BlockPos pistonPos, BlockState pistonState, int length) {
		Direction initialDirection = pistonState.getValue(BlockStateProperties.FACING);
		RoutePath requestedRoute = resolveRoute(level, pistonPos, initialDirection, length);
		// resolveRoute returns null when a cell repeats or a marker offers more than one sideways
		// turn.
		if (requestedRoute == null) {
			notifyBlocked(level, pistonPos, "The air-marker route loops or has more than one turn choice.");
			return;
		}

		// Shortens the route to the cells before the first block that is neither replaceable nor
		// pushable. A null or empty result means even the first cell is blocked.
		RoutePath route = truncateBeforeImmovable(level, pistonPos, requestedRoute, initialDirection);
		if (route == null || route.path().isEmpty()) {
			notifyBlocked(level, pistonPos, "The piston is blocked directly in front of it.");
			return;
		}

		BlockTransaction transaction = new BlockTransaction(level);
		try {
			transaction.set(pistonPos, pistonState.setValue(BlockStateProperties.EXTENDED, true));
			PistonRouteData.get(level).saveRoute(pistonPos, route.path(), route.markers());
			startExtensionAnimation(level, pistonPos, pistonState, route);
			transaction.commit();
			// The route was cut short, so players nearby are told it stops early. The extension
			// still goes ahead.
			if (route.path().size() < requestedRoute.path().size()) {
				notifyBlocked(level, pistonPos, "The piston will extend until it reaches a block it cannot move.");
			}
			level.playSound(null, pistonPos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.5F, 0.6F);
			// Clients get the length of the shortened route, not the requested length.
			broadcastRenderState(level, pistonPos, route.path().size(), true);
		} catch (RuntimeException exception) {
			transaction.rollback();
			PistonRouteData.get(level).clearRoute(pistonPos);
			EmberAdjustablePistons.LOGGER.error("Failed to start piston extension at {}", pistonPos, exception);
			notifyBlocked(level, pistonPos, "The piston stopped safely because extension could not start.");
		}
	}

	/**
	 * Walks the route from the base and keeps cells until it meets one that the arm cannot occupy
	 * and the game will not push in the arm's current direction. Each cell is checked alone. For a
	 * five-cell route whose third cell holds a block the game never pushes, two cells remain.
	 */
	private static RoutePath truncateBeforeImmovable(
			ServerLevel level, BlockPos pistonPos, RoutePath route, Direction initialDirection) {
		List<BlockPos> reachable = new ArrayList<>();
		Direction incoming = initialDirection;
		BlockPos previous = pistonPos;
		for (BlockPos pos : route.path()) {
			// The direction is recomputed per cell so that turns at markers are checked with the
			// direction the arm actually enters the cell.
			incoming = directionBetween(previous, pos, incoming);
			BlockState state = level.getBlockState(pos);
			if (!isRouteReplaceable(state, incoming) && !isVanillaMovable(level, pos, state, incoming)) {
				break;
			}
			reachable.add(pos);
			previous = pos;
		}
		if (reachable.isEmpty()) {
			return null;
		}
		return routeFromReached(reachable, route.markers(), initialDirection);
	}

	/**
	 * Rebuilds a RoutePath from a prefix of a route. Only the markers that lie on the kept cells
	 * stay, and the final direction is taken from the last two kept cells. A single-cell prefix
	 * keeps the initial direction.
	 */
	private static RoutePath routeFromReached(
			List<BlockPos> reached, List<BlockPos> originalMarkers, Direction initialDirection) {
		Set<Long> reachedPositions = new HashSet<>();
		for (BlockPos pos : reached) {
			reachedPositions.add(pos.asLong());
		}
		List<BlockPos> markers = new ArrayList<>();
		for (BlockPos marker : originalMarkers) {
			if (reachedPositions.contains(marker.asLong())) {
				markers.add(marker);
			}
		}
		Direction finalDirection = initialDirection;
		BlockPos previous = null;
		for (BlockPos pos : reached) {
			if (previous != null) {
				finalDirection = directionBetween(previous, pos, finalDirection);
			}
			previous = pos;
		}
		return new RoutePath(List.copyOf(reached), List.copyOf(markers), finalDirection);
	}

	/**
	 * True when every step, starting from the base, goes in the facing direction; an empty path
	 * counts as straight.
	 */
	private static boolean isStraightRoute(RoutePath route, BlockPos pistonPos, Direction initialDirection) {
		BlockPos previous = pistonPos;
		for (BlockPos next : route.path()) {
			if (directionBetween(previous, next, initialDirection) != initialDirection) {
				return false;
			}
			previous = next;
		}
		return true;
	}

	/**
	 * With no saved path, arm blocks straight ahead (up to length) are cleared and the base flag
	 * is reset at once. With a path, a sticky base checks whether the block just ahead of the head
	 * can be pulled back, and if so records who stands on it. Only a base that shows EXTENDED
	 * starts the animation.
	 */
	private static void retract(ServerLevel level, BlockPos pistonPos, BlockState pistonState, int length) {
		boolean wasExtended = pistonState.getValue(BlockStateProperties.EXTENDED);
		PistonRouteData routeData = PistonRouteData.get(level);
		List<BlockPos> path = routeData.getPath(pistonPos);
		if (path.isEmpty()) {
			clearStraightFallback(level, pistonPos, pistonState.getValue(BlockStateProperties.FACING), length);
			if (wasExtended) {
				setPistonBaseState(level, pistonPos, pistonState.setValue(BlockStateProperties.EXTENDED, false));
			}
			return;
		}

		RoutePath route = routeFromSaved(path, routeData.getMarkers(pistonPos), pistonState.getValue(BlockStateProperties.FACING));
		BlockPos frontPos = route.headPos().relative(route.finalDirection());
		BlockState pullState = level.getBlockState(frontPos);
		Direction pullDirection = route.finalDirection().getOpposite();
		boolean canPull = pistonState.is(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON)
				&& isVanillaMovable(level, frontPos, pullState, pullDirection);
		// Riders are recorded before the arm moves, as offsets from the block in front of the
		// head, for a ride after an end-of-retraction pull.
		List<RiderSnapshot> riders = canPull ? collectRiders(level, frontPos) : List.of();

		if (wasExtended) {
			startRetractionAnimation(level, pistonPos, pistonState, route, riders);
			level.playSound(null, pistonPos, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.5F, 0.6F);
		}
	}

	/**
	 * Walks exactly length cells from the base. An air marker block, or a cell remembered as a
	 * marker, may turn the arm into the one sideways direction that has another marker beside it.
	 * Remembered markers still count after the arm has replaced the marker block. The markers
	 * found are stored as the new blueprint even when the extension later fails.
	 */
	private static RoutePath resolveRoute(ServerLevel level, BlockPos pistonPos, Direction initialDirection, int length) {
		List<BlockPos> path = new ArrayList<>(length);
		List<BlockPos> markers = new ArrayList<>();
		Set<Long> rememberedMarkers = new HashSet<>();
		for (BlockPos marker : PistonRouteData.get(level).getMarkerBlueprint(pistonPos)) {
			rememberedMarkers.add(marker.asLong());
		}
		Set<Long> visited = new HashSet<>();
		Set<Long> consumedTurnMarkers = new HashSet<>();
		BlockPos current = pistonPos;
		Direction direction = initialDirection;

		for (int i = 0; i < length; i++) {
			BlockPos next = current.relative(direction);
			// A cell reached twice means the turns formed a loop, so the whole route is rejected.
			if (!visited.add(next.asLong())) {
				return null;
			}

			if (isRouteMarker(level, next, rememberedMarkers)) {
				markers.add(next);
				// This marker is the one the arm just turned towards. It is passed straight
				// through, so it is not read as a new turn point pointing back along the previous
				// axis.
				if (consumedTurnMarkers.remove(next.asLong())) {
					path.add(next);
					current = next;
					continue;
				}

				// Example: moving east and reaching a marker with a marker north of it, the arm
				// turns north and that north marker is later consumed. A second sideways marker
				// would make the choice ambiguous, so the route is rejected.
				List<Direction> turns = findTurnDirections(level, next, direction, rememberedMarkers);
				if (turns.size() > 1) {
					return null;
				}

				Direction turn = turns.isEmpty() ? null : turns.getFirst();
				path.add(next);
				current = next;
				if (turn != null) {
					consumedTurnMarkers.add(next.relative(turn).asLong());
					direction = turn;
				}
			} else {
				path.add(next);
				current = next;
			}
		}

		PistonRouteData.get(level).rememberMarkers(pistonPos, markers);
		return new RoutePath(List.copyOf(path), List.copyOf(markers), direction);
	}

	/**
	 * A cell counts as a marker if it holds the air marker block now or is in the remembered
	 * blueprint.
	 */
	private static boolean isRouteMarker(ServerLevel level, BlockPos pos, Set<Long> rememberedMarkers) {
		return level.getBlockState(pos).is(EmberAdjustablePistons.AIR_ROUTE_MARKER)
				|| rememberedMarkers.contains(pos.asLong());
	}

	/**
	 * Checks the four neighbours off the travel axis, so the arm never turns back on itself.
	 * Physical marker blocks win over remembered positions, so a remembered one is only used when
	 * no real marker is beside the anchor.
	 */
	private static List<Direction> findTurnDirections(
			ServerLevel level, BlockPos anchor, Direction travelDirection, Set<Long> rememberedMarkers) {
		List<Direction> physical = new ArrayList<>();
		List<Direction> remembered = new ArrayList<>();
		for (Direction candidate : Direction.values()) {
			if (candidate.getAxis() == travelDirection.getAxis()) {
				continue;
			}
			BlockPos candidatePos = anchor.relative(candidate);
			if (level.getBlockState(candidatePos).is(EmberAdjustablePistons.AIR_ROUTE_MARKER)) {
				physical.add(candidate);
			} else if (rememberedMarkers.contains(candidatePos.asLong())) {
				remembered.add(candidate);
			}
		}
		return physical.isEmpty() ? remembered : physical;
	}

	private static List<RouteObstacle> collectRouteObstacles(
			ServerLevel level, RoutePath route, Direction initialDirection) {
		List<RouteObstacle> obstacles = new ArrayList<>();
		Direction incoming = initialDirection;

		for (int i = 0; i < route.path().size(); i++) {
			BlockPos pos = route.path().get(i);
			if (i > 0) {
				incoming = directionBetween(route.path().get(i - 1), pos, incoming);
			}
			BlockState state = level.getBlockState(pos);
			if (isRouteReplaceable(state, incoming)) {
				continue;
			}
			if (!isVanillaMovable(level, pos, state, incoming)) {
				return null;
			}
			obstacles.add(new RouteObstacle(pos, state));
		}
		return List.copyOf(obstacles);
	}

	/**
	 * Cells the arm may move into without pushing: air, markers, its own arm pieces, a head
	 * already facing this way, replaceable blocks, fluids, and blocks that break when pushed.
	 */
	private static boolean isRouteReplaceable(BlockState state, Direction direction) {
		return state.isAir()
				|| state.is(EmberAdjustablePistons.AIR_ROUTE_MARKER)
				|| EmberAdjustablePistons.isInternalArm(state)
				|| isMatchingHead(state, direction)
				|| state.canBeReplaced()
				|| !state.getFluidState().isEmpty()
				|| state.getPistonPushReaction() == PushReaction.DESTROY;
	}

	/**
	 * Treats the current tip as an extending piston facing direction, so whatever sits in the next
	 * cell is pushed ahead of the arm.
	 */
	private static boolean pushAtTip(
			ServerLevel level, BlockPos headPos, Direction direction, int pushLimit, BlockTransaction transaction) {
		return applyVanillaResolver(level, headPos, direction, true, pushLimit, transaction);
	}

	/**
	 * Runs from the tip back to the base. Each pass puts a virtual retracting piston one cell
	 * behind the target, so the block ahead of that target is drawn into it. For a three-cell
	 * route, the block in front of the head ends in the first arm cell after three passes. One
	 * failure rolls back every pass.
	 */
	private static boolean pullAlongStraightRoute(ServerLevel level, RoutePath route, int pushLimit) {
		Direction pistonDirection = route.finalDirection();
		BlockTransaction transaction = new BlockTransaction(level);
		for (int i = route.path().size() - 1; i >= 0; i--) {
			BlockPos target = route.path().get(i);
			BlockPos fakePistonPos = target.relative(pistonDirection.getOpposite());
			if (!applyVanillaResolver(level, fakePistonPos, pistonDirection, false, pushLimit, transaction)) {
				transaction.rollback();
				return false;
			}
		}
		transaction.commit();
		return true;
	}

	/**
	 * Resolves with the stored push limit, adds bonded neighbours, then moves the result inside
	 * the caller's transaction. Returns false before writing anything if resolving or bonding
	 * fails.
	 */
	private static boolean applyVanillaResolver(
			ServerLevel level,
			BlockPos pistonPos,
			Direction pistonDirection,
			boolean extending,
			int pushLimit,
			BlockTransaction transaction) {
		PistonStructureResolver resolver = new PistonStructureResolver(level, pistonPos, pistonDirection, extending);
		if (!EchoPushLimitContext.resolveWithLimit(pushLimit, resolver::resolve)) {
			return false;
		}

		Direction movementDirection = resolver.getPushDirection();
		List<BlockPos> toPush = new ArrayList<>(resolver.getToPush());
		List<BlockPos> toDestroy = new ArrayList<>(resolver.getToDestroy());
		if (!expandBondedMove(level, movementDirection, pushLimit, toPush, toDestroy)) {
			return false;
		}
		// Entities are gathered before any write, because the contact test reads the blocks at
		// their old positions.
		Map<UUID, Entity> carriedEntities = collectEntitiesForMovedBlocks(level, toPush);

		Map<Long, BlockState> movedStates = new LinkedHashMap<>();
		for (BlockPos source : toPush) {
			movedStates.put(source.asLong(), level.getBlockState(source));
		}

		// All sources are cleared before any target is written; in a chain A, A+1 pushed by one,
		// writing A+1 first would erase a block that is still to be copied, so targets take their
		// states from the snapshot.
		for (BlockPos destroyPos : toDestroy) {
			transaction.set(destroyPos, Blocks.AIR.defaultBlockState());
		}
		for (BlockPos source : toPush) {
			transaction.set(source, Blocks.AIR.defaultBlockState());
		}
		for (BlockPos source : toPush) {
			transaction.set(source.relative(movementDirection), movedStates.get(source.asLong()));
		}
		// Entity and bond moves are only queued; they take effect on commit and are dropped on
		// rollback.
		Vec3 movement = new Vec3(
				movementDirection.getStepX(), movementDirection.getStepY(), movementDirection.getStepZ());
		for (Entity entity : carriedEntities.values()) {
			transaction.moveEntity(entity, movement);
		}
		transaction.moveBonds(
				toPush, movementDirection.getStepX(), movementDirection.getStepY(), movementDirection.getStepZ());
		return true;
	}

	/**
	 * Grows the move set by breadth-first search over bonds. Each bonded neighbour of a bonded
	 * moved block is resolved as if a piston stood behind it in the movement direction, and its
	 * push and destroy lists are merged without duplicates. Fails if any branch cannot be resolved
	 * or the total passes pushLimit. A queued position is never added twice, so the search ends.
	 */
	private static boolean expandBondedMove(
			ServerLevel level,
			Direction movementDirection,
			int pushLimit,
			List<BlockPos> toPush,
			List<BlockPos> toDestroy) {
		PistonBondData bonds = PistonBondData.get(level);
		Set<Long> pushKeys = new HashSet<>();
		Set<Long> destroyKeys = new HashSet<>();
		ArrayDeque<BlockPos> queue = new ArrayDeque<>();
		for (BlockPos pos : toPush) {
			if (pushKeys.add(pos.asLong())) {
				queue.addLast(pos);
			}
		}
		for (BlockPos pos : toDestroy) {
			destroyKeys.add(pos.asLong());
		}

		while (!queue.isEmpty()) {
			BlockPos moved = queue.removeFirst();
			// Blocks that are not bonded do not spread the move, even when pushed.
			if (!bonds.isBonded(moved)) {
				continue;
			}
			for (Direction side : Direction.values()) {
				BlockPos adjacent = moved.relative(side);
				if (!bonds.isBonded(adjacent) || pushKeys.contains(adjacent.asLong())) {
					continue;
				}
				PistonStructureResolver branch = new PistonStructureResolver(
						level, adjacent.relative(movementDirection.getOpposite()), movementDirection, true);
				if (!EchoPushLimitContext.resolveWithLimit(pushLimit, branch::resolve)) {
					return false;
				}
				for (BlockPos destroyPos : branch.getToDestroy()) {
					if (destroyKeys.add(destroyPos.asLong())) {
						toDestroy.add(destroyPos);
					}
				}
				for (BlockPos branchPos : branch.getToPush()) {
					if (pushKeys.add(branchPos.asLong())) {
						toPush.add(branchPos);
						queue.addLast(branchPos);
						// Stops as soon as the limit is passed rather than resolving the remaining
						// branches.
						if (toPush.size() > pushLimit) {
							return false;
						}
					}
				}
			}
		}
		return toPush.size() <= pushLimit;
	}

	/**
	 * Slime and honey take entities touching any face (the cube grown by 0.18). Other blocks take
	 * only entities resting on top, in a slab from 0.92 to 1.35 above the block's base. Keyed by
	 * UUID, so an entity touching two moved blocks is moved once.
	 */
	private static Map<UUID, Entity> collectEntitiesForMovedBlocks(ServerLevel level, List<BlockPos> movedBlocks) {
		Map<UUID, Entity> entities = new LinkedHashMap<>();
		for (BlockPos pos : movedBlocks) {
			BlockState state = level.getBlockState(pos);
			boolean adhesive = state.is(Blocks.SLIME_BLOCK) || state.is(Blocks.HONEY_BLOCK);
			AABB contactArea = adhesive
					? new AABB(pos).inflate(0.18D)
					: new AABB(pos.getX(), pos.getY() + 0.92D, pos.getZ(), pos.getX() + 1.0D, pos.getY() + 1.35D, pos.getZ() + 1.0D);
			for (Entity entity : level.getEntities((Entity) null, contactArea, candidate -> !candidate.isSpectator())) {
				entities.putIfAbsent(entity.getUUID(), entity);
			}
		}
		return entities;
	}

	private static void pushEntitiesAlongRoute(ServerLevel level, RoutePath route, List<RiderSnapshot> riders) {
		Set<UUID> riderIds = new HashSet<>();
		for (RiderSnapshot rider : riders) {
			riderIds.add(rider.uuid());
		}

		Direction direction = route.path().size() > 1
				? directionBetween(route.path().getFirst(), route.path().get(1), route.finalDirection())
				: route.finalDirection();
		for (int i = 0; i < route.path().size(); i++) {
			BlockPos pos = route.path().get(i);
			if (i + 1 < route.path().size()) {
				direction = directionBetween(pos, route.path().get(i + 1), direction);
			}
			AABB cell = new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1.0D, pos.getY() + 1.0D, pos.getZ() + 1.0D);
			Vec3 offset = new Vec3(direction.getStepX(), direction.getStepY(), direction.getStepZ());
			for (Entity entity : level.getEntities((Entity) null, cell, candidate -> !candidate.isSpectator() && !riderIds.contains(candidate.getUUID()))) {
				entity.move(MoverType.PISTON, offset);
				entity.resetFallDistance();
				entity.hurtMarked = true;
			}
		}

		BlockPos front = route.headPos().relative(route.finalDirection());
		AABB frontCell = new AABB(front.getX(), front.getY(), front.getZ(), front.getX() + 1.0D, front.getY() + 1.0D, front.getZ() + 1.0D);
		Vec3 finalOffset = new Vec3(route.finalDirection().getStepX(), route.finalDirection().getStepY(), route.finalDirection().getStepZ());
		for (Entity entity : level.getEntities((Entity) null, frontCell, candidate -> !candidate.isSpectator() && !riderIds.contains(candidate.getUUID()))) {
			entity.move(MoverType.PISTON, finalOffset);
			entity.resetFallDistance();
			entity.hurtMarked = true;
		}
	}

	/**
	 * Replaces any running animation of this piston. The extension starts with no cells visible,
	 * and the push limit is read once here and kept for the whole motion.
	 */
	private static void startExtensionAnimation(
			ServerLevel level, BlockPos pistonPos, BlockState pistonState, RoutePath route) {
		List<ArmAnimation> animations = ACTIVE_ARM_ANIMATIONS.computeIfAbsent(level, ignored -> new ArrayList<>());
		animations.removeIf(animation -> animation.pistonPos.equals(pistonPos));
		animations.add(new ArmAnimation(
				pistonPos.immutable(),
				pistonState,
				route,
				true,
				0,
				PistonCapacityData.get(level).getLimit(pistonPos),
				List.of()));
	}

	/**
	 * The retraction starts with the whole route visible and removes cells from the tip inward.
	 */
	private static void startRetractionAnimation(
			ServerLevel level,
			BlockPos pistonPos,
			BlockState pistonState,
			RoutePath route,
			List<RiderSnapshot> riders) {
		List<ArmAnimation> animations = ACTIVE_ARM_ANIMATIONS.computeIfAbsent(level, ignored -> new ArrayList<>());
		animations.removeIf(animation -> animation.pistonPos.equals(pistonPos));
		animations.add(new ArmAnimation(
				pistonPos.immutable(),
				pistonState,
				route,
				false,
				route.path().size(),
				PistonCapacityData.get(level).getLimit(pistonPos),
				riders));
	}

	/**
	 * Linear scan of this level's animations by piston position.
	 */
	private static boolean isArmAnimating(ServerLevel level, BlockPos pistonPos) {
		List<ArmAnimation> animations = ACTIVE_ARM_ANIMATIONS.get(level);
		if (animations == null) {
			return false;
		}
		for (ArmAnimation animation : animations) {
			if (animation.pistonPos.equals(pistonPos)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Advances each arm by one segment every ARM_STEP_TICKS (4) ticks. An extending arm that loses
	 * power is turned around at once instead of finishing. Animations whose base is no longer an
	 * adjustable piston are dropped without cleanup.
	 */
	private static void tickArmAnimations(ServerLevel level) {
		List<ArmAnimation> animations = ACTIVE_ARM_ANIMATIONS.get(level);
		if (animations == null || animations.isEmpty()) {
			return;
		}

		// A block write can start or replace an animation through a neighbour update, so the loop
		// runs over a copy, skips entries dropped meanwhile and removes finished ones afterwards.
		List<ArmAnimation> finished = new ArrayList<>();
		// Example of a step: with visibleCount 2, cell 1 turns into a body part, the head is
		// placed in cell 2, and the count becomes 3.
		Iterator<ArmAnimation> iterator = List.copyOf(animations).iterator();
		while (iterator.hasNext()) {
			ArmAnimation animation = iterator.next();
			if (!animations.contains(animation)) {
				continue;
			}
			BlockState pistonBaseState = level.getBlockState(animation.pistonPos);
			if (!EmberAdjustablePistons.isAdjustablePiston(pistonBaseState)) {
				finished.add(animation);
				continue;
			}

			// When reverseExtensionNow returns false, the animation has become a retraction and
			// falls through, so its counter goes from the reset 0 to 1 on this same tick.
			if (animation.extending && !level.hasNeighborSignal(animation.pistonPos)
					&& reverseExtensionNow(level, animation)) {
				finished.add(animation);
				continue;
			}

			animation.ticks++;
			if (animation.ticks < ARM_STEP_TICKS) {
				continue;
			}
			// Steps happen only when the counter reaches ARM_STEP_TICKS; resetting it here
			// restarts the four-tick wait.
			animation.ticks = 0;

			if (animation.extending) {
				// A blocked step has already saved the reached part and informed players, so the
				// animation just ends.
				if (!advanceExtensionStep(level, animation)) {
					finished.add(animation);
					continue;
				}
				// The old head cell becomes a pole, bend or base connector before the new head is
				// placed one cell further.
				if (animation.visibleCount > 0) {
					placeBodyPart(level, animation.pistonState, animation.route, animation.visibleCount - 1);
				}
				placeAnimatedHead(level, animation.pistonState, animation.route, animation.visibleCount);
				animation.visibleCount++;
				if (animation.visibleCount >= animation.route.path().size()) {
					finished.add(animation);
				}
				continue;
			}

			// Remove the currently visible tip before vanilla pulls the next piece.
			// The current tip is currently at index visibleCount - 1.
			int oldHeadIndex = animation.visibleCount - 1;
			if (oldHeadIndex >= 0) {
				BlockPos oldHeadPos = animation.route.path().get(oldHeadIndex);
				// Only an arm block is cleared, so a block that has taken that cell in the
				// meantime is left in place.
				if (EmberAdjustablePistons.isInternalArm(level.getBlockState(oldHeadPos))) {
					level.setBlock(oldHeadPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
				}
				// Once any step has pulled a block, finishRetraction skips its whole-route pull
				// and its rider move.
				if (pullRetractionStep(level, animation, oldHeadIndex)) {
					animation.pullHandled = true;
				}
			}

			// The head is placed again on the new tip, facing the next cell of the route, until no
			// cells remain.
			animation.visibleCount--;
			if (animation.visibleCount > 0) {
				placeAnimatedHead(level, animation.pistonState, animation.route, animation.visibleCount - 1);
				continue;
			}

			finishRetraction(level, animation);
			finished.add(animation);
		}

		animations.removeAll(finished);
		if (animations.isEmpty()) {
			ACTIVE_ARM_ANIMATIONS.remove(level);
		}
	}

	/**
	 * Nothing out yet: the base is reset, the marker blueprint is restored, the route is cleared
	 * and true ends the animation. Otherwise the route is cut to the visible cells, the animation
	 * becomes a retraction from the current tip, and riders are taken from the cell in front of
	 * that tip.
	 */
	private static boolean reverseExtensionNow(ServerLevel level, ArmAnimation animation) {
		Direction baseDirection = animation.pistonState.getValue(BlockStateProperties.FACING);
		if (animation.visibleCount <= 0) {
			BlockState baseState = level.getBlockState(animation.pistonPos);
			if (EmberAdjustablePistons.isAdjustablePiston(baseState)) {
				setPistonBaseState(level, animation.pistonPos, baseState.setValue(BlockStateProperties.EXTENDED, false));
			}
			PistonRouteData routeData = PistonRouteData.get(level);
			restoreMarkers(level, routeData.getMarkerBlueprint(animation.pistonPos));
			routeData.clearRoute(animation.pistonPos);
			broadcastRenderState(level, animation.pistonPos, 0, false);
			return true;
		}

		// Save the part of the arm that is already out as the route and
		// retract from its current tip.
		RoutePath reached = routeFromReached(
				animation.route.path().subList(0, animation.visibleCount),
				animation.route.markers(),
				baseDirection);
		animation.route = reached;
		animation.extending = false;
		animation.ticks = 0;
		BlockPos frontPos = reached.headPos().relative(reached.finalDirection());
		animation.riders = collectRiders(level, frontPos);
		PistonRouteData.get(level).saveRoute(animation.pistonPos, reached.path(), reached.markers());
		level.playSound(null, animation.pistonPos, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.5F, 0.6F);
		broadcastRenderState(level, animation.pistonPos, reached.path().size(), true);
		return false;
	}

	/**
	 * Moves the arm from its current tip (the base for index 0) into the next route cell. If the
	 * route turns here, blocks ahead of the tip are first shifted around the corner, then whatever
	 * sits in the next cell is pushed on. Both moves share one transaction, so a failure undoes
	 * both.
	 */
	private static boolean advanceExtensionStep(ServerLevel level, ArmAnimation animation) {
		int index = animation.visibleCount;
		if (index < 0 || index >= animation.route.path().size()) {
			return false;
		}

		Direction baseDirection = animation.pistonState.getValue(BlockStateProperties.FACING);
		BlockPos currentTip = index == 0 ? animation.pistonPos : animation.route.path().get(index - 1);
		BlockPos next = animation.route.path().get(index);
		Direction movementDirection = directionBetween(currentTip, next, baseDirection);
		Direction incomingDirection = index == 0
				? baseDirection
				: directionBetween(
						index == 1 ? animation.pistonPos : animation.route.path().get(index - 2),
						currentTip,
						baseDirection);

		BlockTransaction transaction = new BlockTransaction(level);
		// Equal directions mean a straight step and need no corner shift.
		boolean moved = incomingDirection == movementDirection
				|| turnPayloadAroundCorner(level, currentTip, incomingDirection, movementDirection, animation.pushLimit,
				transaction);
		if (moved) {
			moved = pushAtTip(level, currentTip, movementDirection, animation.pushLimit, transaction);
		}
		if (moved) {
			transaction.commit();
			return true;
		}

		// The step is blocked: undo it and keep the part extended so far as the saved route.
		transaction.rollback();
		// Blocked on the first cell: nothing has moved, so the base goes back to retracted and the
		// route is dropped.
		if (index == 0) {
			BlockState baseState = level.getBlockState(animation.pistonPos);
			if (EmberAdjustablePistons.isAdjustablePiston(baseState)) {
				setPistonBaseState(level, animation.pistonPos, baseState.setValue(BlockStateProperties.EXTENDED, false));
			}
			PistonRouteData.get(level).clearRoute(animation.pistonPos);
			broadcastRenderState(level, animation.pistonPos, 0, false);
		} else {
			// Blocked later: the cells already occupied become the saved route, so repair and
			// retraction work on the real arm.
			RoutePath reached = routeFromReached(
					animation.route.path().subList(0, index),
					animation.route.markers(),
					baseDirection);
			PistonRouteData.get(level).saveRoute(animation.pistonPos, reached.path(), reached.markers());
			broadcastRenderState(level, animation.pistonPos, reached.path().size(), true);
		}
		notifyBlocked(level, animation.pistonPos, "The piston stopped where it reached a block it cannot move.");
		return false;
	}

	/**
	 * Moves the blocks that an extending piston at the corner would push along incoming so they
	 * lie along outgoing instead. Each block is offset by outgoing minus incoming. Targets must be
	 * other sources, which are cleared first, or replaceable cells, and this is checked before any
	 * write. With nothing to push it succeeds without changes.
	 */
	private static boolean turnPayloadAroundCorner(
			ServerLevel level,
			BlockPos cornerPos,
			Direction incomingDirection,
			Direction outgoingDirection,
			int pushLimit,
			BlockTransaction transaction) {
		PistonStructureResolver resolver = new PistonStructureResolver(level, cornerPos, incomingDirection, true);
		if (!EchoPushLimitContext.resolveWithLimit(pushLimit, resolver::resolve)) {
			return false;
		}

		List<BlockPos> sources = new ArrayList<>(resolver.getToPush());
		List<BlockPos> toDestroy = new ArrayList<>(resolver.getToDestroy());
		if (!expandBondedMove(level, incomingDirection, pushLimit, sources, toDestroy)) {
			return false;
		}
		if (sources.isEmpty()) {
			return true;
		}

		Set<Long> sourceKeys = new HashSet<>();
		Map<Long, BlockState> movedStates = new LinkedHashMap<>();
		for (BlockPos source : sources) {
			sourceKeys.add(source.asLong());
			movedStates.put(source.asLong(), level.getBlockState(source));
		}

		// Example: incoming east (1,0,0) and outgoing north (0,0,-1) give an offset of (-1,0,-1),
		// so the block east of the corner lands north of it.
		int dx = outgoingDirection.getStepX() - incomingDirection.getStepX();
		int dy = outgoingDirection.getStepY() - incomingDirection.getStepY();
		int dz = outgoingDirection.getStepZ() - incomingDirection.getStepZ();
		for (BlockPos source : sources) {
			BlockPos target = source.offset(dx, dy, dz);
			BlockState targetState = level.getBlockState(target);
			if (!sourceKeys.contains(target.asLong())
					&& !isRouteReplaceable(targetState, outgoingDirection)) {
				// Never overwrite a block that cannot be replaced.
				return false;
			}
		}

		Map<UUID, Entity> carriedEntities = collectEntitiesForMovedBlocks(level, sources);
		for (BlockPos destroyPos : toDestroy) {
			transaction.set(destroyPos, Blocks.AIR.defaultBlockState());
		}
		for (BlockPos source : sources) {
			transaction.set(source, Blocks.AIR.defaultBlockState());
		}
		for (BlockPos source : sources) {
			BlockPos target = source.offset(dx, dy, dz);
			transaction.set(target, movedStates.get(source.asLong()));
		}
		Vec3 movement = new Vec3(dx, dy, dz);
		for (Entity entity : carriedEntities.values()) {
			transaction.moveEntity(entity, movement);
		}
		transaction.moveBonds(sources, dx, dy, dz);
		return true;
	}

	/**
	 * Pulls one cell for a sticky base whose live state is sticky. At a corner, the blocks on the
	 * outgoing side are turned back onto the incoming side, and then the block just ahead of the
	 * removed head is drawn into that cell. On a straight three-cell arm, repeated steps bring the
	 * front block from cell 2 down to cell 0.
	 */
	private static boolean pullRetractionStep(ServerLevel level, ArmAnimation animation, int oldHeadIndex) {
		BlockState pistonState = level.getBlockState(animation.pistonPos);
		if (!pistonState.is(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON)) {
			return false;
		}

		List<BlockPos> path = animation.route.path();
		BlockPos oldHeadPos = path.get(oldHeadIndex);
		Direction baseDirection = animation.pistonState.getValue(BlockStateProperties.FACING);
		Direction incomingDirection = directionBetween(
				oldHeadIndex == 0 ? animation.pistonPos : path.get(oldHeadIndex - 1),
				oldHeadPos,
				baseDirection);
		Direction outgoingDirection = oldHeadIndex + 1 < path.size()
				? directionBetween(oldHeadPos, path.get(oldHeadIndex + 1), incomingDirection)
				: animation.route.finalDirection();

		BlockTransaction transaction = new BlockTransaction(level);
		// The corner call swaps the directions compared with extension, so the payload turns back
		// the way the arm came.
		if (incomingDirection != outgoingDirection
				&& !turnPayloadAroundCorner(
				level, oldHeadPos, outgoingDirection, incomingDirection, animation.pushLimit, transaction)) {
			transaction.rollback();
			return false;
		}

		BlockPos source = oldHeadPos.relative(incomingDirection);
		BlockState sourceState = level.getBlockState(source);
		// The block to pull must be pushable toward the base; otherwise nothing moves and any
		// corner shift is undone.
		if (!isVanillaMovable(level, source, sourceState, incomingDirection.getOpposite())) {
			transaction.rollback();
			return false;
		}

		// Ask vanilla's resolver for the retraction branch, then move with the
		// same transaction that has already translated that tip payload.
		BlockPos fakePistonPos = oldHeadPos.relative(incomingDirection.getOpposite());
		if (!applyVanillaResolver(level, fakePistonPos, incomingDirection, false, animation.pushLimit, transaction)) {
			transaction.rollback();
			return false;
		}
		transaction.commit();
		return true;
	}

	/**
	 * Picks the arm piece for a non-tip cell: a bend with its orientation where the direction
	 * changes, a base connector in the first cell, and a pole elsewhere.
	 */
	private static void placeBodyPart(ServerLevel level, BlockState pistonState, RoutePath route, int index) {
		List<BlockPos> path = route.path();
		BlockPos pos = path.get(index);
		Direction baseDirection = pistonState.getValue(BlockStateProperties.FACING);
		Direction incoming = directionBetween(
				index == 0 ? pos.relative(baseDirection.getOpposite()) : path.get(index - 1), pos, baseDirection);
		Direction outgoing = index + 1 < path.size()
				? directionBetween(pos, path.get(index + 1), incoming)
				: route.finalDirection();
		if (incoming != outgoing) {
			level.setBlock(pos,
					EmberAdjustablePistons.LONG_PISTON_BEND.defaultBlockState()
							.setValue(LongPistonBendBlock.ORIENTATION, BendOrientation.from(incoming, outgoing)),
					Block.UPDATE_ALL);
		} else if (index == 0) {
			placePole(level, pos, incoming, EmberAdjustablePistons.LONG_PISTON_BASE_CONNECTOR);
		} else {
			placePole(level, pos, incoming, EmberAdjustablePistons.LONG_PISTON_POLE);
		}
	}

	/**
	 * The moving head faces the direction of the next route cell, or the final direction at the
	 * end of the route, so it points where the arm goes next.
	 */
	private static void placeAnimatedHead(ServerLevel level, BlockState pistonState, RoutePath route, int index) {
		List<BlockPos> path = route.path();
		BlockPos pos = path.get(index);
		Direction baseDirection = pistonState.getValue(BlockStateProperties.FACING);
		Direction incoming = directionBetween(
				index == 0 ? pos.relative(baseDirection.getOpposite()) : path.get(index - 1), pos, baseDirection);
		Direction headDirection = index + 1 < path.size()
				? directionBetween(pos, path.get(index + 1), incoming)
				: route.finalDirection();
		placeHead(level, pos, headDirection, true);
	}

	/**
	 * Ends a retraction. If no block was pulled step by step, a sticky piston on a straight route
	 * pulls along the whole route now, and only that case moves the riders. Then the base is
	 * reset, markers are put back (the blueprint first, else the route's markers), the route is
	 * cleared and clients are told.
	 */
	private static void finishRetraction(ServerLevel level, ArmAnimation animation) {
		BlockState pistonState = level.getBlockState(animation.pistonPos);
		if (!EmberAdjustablePistons.isAdjustablePiston(pistonState)) {
			return;
		}

		RoutePath route = animation.route;
		BlockPos frontPos = route.headPos().relative(route.finalDirection());
		boolean sticky = pistonState.is(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON);
		BlockState pullState = level.getBlockState(frontPos);
		Direction pullDirection = route.finalDirection().getOpposite();
		boolean canPull = sticky && isVanillaMovable(level, frontPos, pullState, pullDirection);

		boolean pulled = false;
		if (animation.pullHandled) {
			pulled = true;
		} else if (sticky && isStraightRoute(route, animation.pistonPos, pistonState.getValue(BlockStateProperties.FACING))) {
			pulled = pullAlongStraightRoute(level, route, animation.pushLimit);
		}

		if (pulled && !animation.pullHandled && !animation.riders.isEmpty()) {
			// Reversed nodes run from the front cell back through the route to its first cell,
			// matching the pulled block's travel.
			scheduleRide(level, routeNodes(route, frontPos, true), animation.riders);
		}

		setPistonBaseState(level, animation.pistonPos, pistonState.setValue(BlockStateProperties.EXTENDED, false));
		PistonRouteData routeData = PistonRouteData.get(level);
		List<BlockPos> persistentMarkers = routeData.getMarkerBlueprint(animation.pistonPos);
		restoreMarkers(level, persistentMarkers.isEmpty() ? route.markers() : persistentMarkers);
		routeData.clearRoute(animation.pistonPos);
		broadcastRenderState(level, animation.pistonPos, route.path().size(), false);
	}

	/**
	 * Rebuilds the arm blocks from a saved route. The last cell gets the head with the final
	 * direction; bends and poles are only written over air, replaceable blocks, arm pieces or
	 * markers, so foreign blocks are kept.
	 */
	private static void placeExtension(ServerLevel level, BlockState pistonState, RoutePath route) {
		List<BlockPos> path = route.path();
		Direction previous = pistonState.getValue(BlockStateProperties.FACING);
		for (int i = 0; i < path.size(); i++) {
			BlockPos pos = path.get(i);
			Direction incoming = directionBetween(
					i == 0 ? pos.relative(previous.getOpposite()) : path.get(i - 1), pos, previous);
			Direction outgoing = i + 1 < path.size()
					? directionBetween(pos, path.get(i + 1), incoming)
					: route.finalDirection();

			if (i == path.size() - 1) {
				placeHead(level, pos, route.finalDirection(), pistonState.is(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON));
			} else if (incoming != outgoing) {
				BlockState existing = level.getBlockState(pos);
				if (existing.isAir() || existing.canBeReplaced() || EmberAdjustablePistons.isInternalArm(existing)
						|| existing.is(EmberAdjustablePistons.AIR_ROUTE_MARKER)) {
					level.setBlock(pos,
							EmberAdjustablePistons.LONG_PISTON_BEND.defaultBlockState()
									.setValue(LongPistonBendBlock.ORIENTATION, BendOrientation.from(incoming, outgoing)),
							Block.UPDATE_ALL);
				}
			} else if (i == 0) {
				placePole(level, pos, incoming, EmberAdjustablePistons.LONG_PISTON_BASE_CONNECTOR);
			} else {
				placePole(level, pos, incoming, EmberAdjustablePistons.LONG_PISTON_POLE);
			}

			// The outgoing direction becomes the fallback for the next cell's direction lookup.
			previous = outgoing;
		}
	}

	/**
	 * Writes the pole only over air, replaceable blocks, arm pieces or markers; any other block is
	 * left untouched.
	 */
	private static void placePole(ServerLevel level, BlockPos pos, Direction direction, LongPistonPoleBlock block) {
		BlockState existing = level.getBlockState(pos);
		if (existing.isAir() || existing.canBeReplaced() || EmberAdjustablePistons.isInternalArm(existing)
				|| existing.is(EmberAdjustablePistons.AIR_ROUTE_MARKER)) {
			level.setBlock(pos, block.defaultBlockState().setValue(LongPistonPoleBlock.FACING, direction), Block.UPDATE_ALL);
		}
	}

	/**
	 * Same rule as placePole, plus a head already facing this way may be rewritten.
	 */
	private static void placeHead(ServerLevel level, BlockPos pos, Direction direction, boolean sticky) {
		BlockState existing = level.getBlockState(pos);
		if (existing.isAir() || existing.canBeReplaced() || EmberAdjustablePistons.isInternalArm(existing)
				|| existing.is(EmberAdjustablePistons.AIR_ROUTE_MARKER) || isMatchingHead(existing, direction)) {
			level.setBlock(pos, EmberAdjustablePistons.LONG_PISTON_HEAD.defaultBlockState()
					.setValue(LongPistonPoleBlock.FACING, direction), Block.UPDATE_ALL);
		}
	}

	/**
	 * Powered and extended with a saved route: rebuilds any arm blocks that are missing. An empty
	 * saved route means nothing to repair.
	 */
	private static void repairSavedExtension(ServerLevel level, BlockPos pistonPos, BlockState pistonState) {
		PistonRouteData routeData = PistonRouteData.get(level);
		List<BlockPos> path = routeData.getPath(pistonPos);
		if (path.isEmpty()) {
			return;
		}
		RoutePath route = routeFromSaved(path, routeData.getMarkers(pistonPos), pistonState.getValue(BlockStateProperties.FACING));
		placeExtension(level, pistonState, route);
	}

	/**
	 * Removes arm and head blocks along the saved path. Markers, when requested, are written back
	 * only into air, taken from the blueprint or else from the saved markers. All route data for
	 * the piston is then cleared.
	 */
	private static void clearSavedExtension(ServerLevel level, BlockPos pistonPos, boolean restoreMarkers) {
		PistonRouteData data = PistonRouteData.get(level);
		List<BlockPos> path = data.getPath(pistonPos);
		List<BlockPos> markers = data.getMarkerBlueprint(pistonPos);
		if (markers.isEmpty()) {
			markers = data.getMarkers(pistonPos);
		}

		for (BlockPos pos : path) {
			BlockState state = level.getBlockState(pos);
			if (EmberAdjustablePistons.isInternalArm(state) || state.is(EmberAdjustablePistons.LONG_PISTON_HEAD)) {
				level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
			}
		}

		if (restoreMarkers) {
			for (BlockPos marker : markers) {
				if (level.getBlockState(marker).isAir()) {
					level.setBlock(marker, EmberAdjustablePistons.AIR_ROUTE_MARKER.defaultBlockState(), Block.UPDATE_ALL);
				}
			}
		}

		data.clearAll(pistonPos);
	}

	/**
	 * Used when no route is saved; it removes only arm blocks and heads that face along the
	 * piston, within length cells straight ahead.
	 */
	private static void clearStraightFallback(ServerLevel level, BlockPos pistonPos, Direction direction, int length) {
		for (int i = 1; i <= length; i++) {
			BlockPos pos = pistonPos.relative(direction, i);
			BlockState state = level.getBlockState(pos);
			if (EmberAdjustablePistons.isInternalArm(state) || isMatchingHead(state, direction)) {
				level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
			}
		}
	}

	/**
	 * The final direction comes from the last two saved cells, and a one-cell path keeps the
	 * initial direction. Callers pass a non-empty path, as headPos needs one.
	 */
	private static RoutePath routeFromSaved(List<BlockPos> path, List<BlockPos> markers, Direction initialDirection) {
		Direction finalDirection = initialDirection;
		if (path.size() >= 2) {
			finalDirection = directionBetween(path.get(path.size() - 2), path.getLast(), initialDirection);
		}
		return new RoutePath(List.copyOf(path), List.copyOf(markers), finalDirection);
	}

	/**
	 * Adjacent cells give an exact direction. When the two cells are equal, the fallback is
	 * returned.
	 */
	private static Direction directionBetween(BlockPos from, BlockPos to, Direction fallback) {
		return Direction.getNearest(to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ(), fallback);
	}

	private static boolean isMatchingHead(BlockState state, Direction direction) {
		return state.is(EmberAdjustablePistons.LONG_PISTON_HEAD) && state.getValue(LongPistonPoleBlock.FACING) == direction;
	}

	/**
	 * Air, block entities and fluids are refused before the game's own pushability check is asked.
	 */
	private static boolean isVanillaMovable(ServerLevel level, BlockPos pos, BlockState state, Direction movementDirection) {
		return !state.isAir()
				&& !state.hasBlockEntity()
				&& state.getFluidState().isEmpty()
				&& PistonBaseBlock.isPushable(state, level, pos, movementDirection, false, movementDirection);
	}

	/**
	 * Only air cells get a marker back, so blocks moved into marker cells stay.
	 */
	private static void restoreMarkers(ServerLevel level, List<BlockPos> markers) {
		for (BlockPos marker : markers) {
			if (level.getBlockState(marker).isAir()) {
				level.setBlock(marker, EmberAdjustablePistons.AIR_ROUTE_MARKER.defaultBlockState(), Block.UPDATE_ALL);
			}
		}
	}

	/**
	 * Finds players and mobs standing on the platform: the query box spans from 0.08 below its top
	 * to 0.35 above, but only feet between 0.10 below and 0.28 above the top count. Offsets are
	 * taken from the platform's lower corner so riders keep their place during the ride.
	 */
	private static List<RiderSnapshot> collectRiders(ServerLevel level, BlockPos platformPos) {
		double top = platformPos.getY() + 1.0D;
		AABB box = new AABB(platformPos.getX(), top - 0.08D, platformPos.getZ(),
				platformPos.getX() + 1.0D, top + 0.35D, platformPos.getZ() + 1.0D);
		Vec3 origin = Vec3.atLowerCornerOf(platformPos);
		List<RiderSnapshot> riders = new ArrayList<>();
		for (Entity entity : level.getEntities((Entity) null, box, candidate -> candidate instanceof Player || candidate instanceof Mob)) {
			if (entity.getBoundingBox().minY >= top - 0.10D && entity.getBoundingBox().minY <= top + 0.28D) {
				riders.add(new RiderSnapshot(entity.getUUID(), entity.position().subtract(origin)));
			}
		}
		return List.copyOf(riders);
	}

	/**
	 * One node per route cell plus the front cell, as lower corners.
	 */
	private static List<Vec3> routeNodes(RoutePath route, BlockPos frontPos, boolean reverse) {
		List<Vec3> nodes = new ArrayList<>(route.path().size() + 1);
		for (BlockPos pos : route.path()) {
			nodes.add(Vec3.atLowerCornerOf(pos));
		}
		nodes.add(Vec3.atLowerCornerOf(frontPos));
		if (reverse) {
			Collections.reverse(nodes);
		}
		return List.copyOf(nodes);
	}

	/**
	 * A ride needs at least one segment and someone on it.
	 */
	private static void scheduleRide(ServerLevel level, List<Vec3> nodes, List<RiderSnapshot> riders) {
		if (nodes.size() < 2 || riders.isEmpty()) {
			return;
		}
		ACTIVE_RIDES.computeIfAbsent(level, ignored -> new ArrayList<>()).add(new RiderMove(nodes, riders));
	}

	/**
	 * Each move advances its progress and moves each rider by the change in the interpolated
	 * platform corner. A rider is dropped once it is gone or spectating, or strays more than 1.5
	 * blocks sideways or 2 blocks up or down from where it should be. A move ends at the last node
	 * or when no riders are left; four nodes take 12 ticks.
	 */
	private static void tickRiders(ServerLevel level) {
		List<RiderMove> moves = ACTIVE_RIDES.get(level);
		if (moves == null || moves.isEmpty()) {
			return;
		}

		Iterator<RiderMove> iterator = moves.iterator();
		while (iterator.hasNext()) {
			RiderMove move = iterator.next();
			double previousProgress = move.progress;
			// Progress is clamped to the last node index, so the final tick may move less than a
			// quarter block.
			move.progress = Math.min(move.progress + RIDER_SPEED_BLOCKS_PER_TICK, move.nodes.size() - 1.0D);
			Vec3 previousOrigin = rideOrigin(move.nodes, previousProgress);
			Vec3 currentOrigin = rideOrigin(move.nodes, move.progress);
			Vec3 platformDelta = currentOrigin.subtract(previousOrigin);

			Iterator<RiderSnapshot> riderIterator = move.riders.iterator();
			while (riderIterator.hasNext()) {
				RiderSnapshot rider = riderIterator.next();
				Entity entity = level.getEntity(rider.uuid());
				if (entity == null || entity.isSpectator()) {
					riderIterator.remove();
					continue;
				}

				Vec3 expectedPosition = previousOrigin.add(rider.offset());
				double horizontalDistance = entity.position().subtract(expectedPosition).horizontalDistanceSqr();
				double verticalDistance = Math.abs(entity.getY() - expectedPosition.y);
				// 2.25 is 1.5 squared, compared against the squared horizontal distance.
				if (horizontalDistance > 2.25D || verticalDistance > 2.0D) {
					riderIterator.remove();
					continue;
				}
				entity.move(MoverType.PISTON, platformDelta);
				entity.resetFallDistance();
				entity.hurtMarked = true;
			}

			if (move.progress >= move.nodes.size() - 1.0D || move.riders.isEmpty()) {
				iterator.remove();
			}
		}

		if (moves.isEmpty()) {
			ACTIVE_RIDES.remove(level);
		}
	}

	/**
	 * Near-zero moves are dropped. Others are split into four equal quarter steps, so (1,0,0)
	 * moves 0.25 blocks per tick over four ticks.
	 */
	private static void scheduleEntityCarry(ServerLevel level, Entity entity, Vec3 movement) {
		if (movement.lengthSqr() < 1.0E-8D) {
			return;
		}
		ACTIVE_ENTITY_CARRIES.computeIfAbsent(level, ignored -> new ArrayList<>())
				.add(new EntityCarry(entity.getUUID(), movement.scale(0.25D), 4));
	}

	/**
	 * Applies one step per carry each tick and drops carries whose entity is gone, removed or
	 * spectating.
	 */
	private static void tickEntityCarries(ServerLevel level) {
		List<EntityCarry> carries = ACTIVE_ENTITY_CARRIES.get(level);
		if (carries == null || carries.isEmpty()) {
			return;
		}

		Iterator<EntityCarry> iterator = carries.iterator();
		while (iterator.hasNext()) {
			EntityCarry carry = iterator.next();
			Entity entity = level.getEntity(carry.entityId);
			if (entity == null || entity.isRemoved() || entity.isSpectator()) {
				iterator.remove();
				continue;
			}
			entity.move(MoverType.PISTON, carry.step);
			entity.resetFallDistance();
			entity.hurtMarked = true;
			carry.ticksRemaining--;
			if (carry.ticksRemaining <= 0) {
				iterator.remove();
			}
		}

		if (carries.isEmpty()) {
			ACTIVE_ENTITY_CARRIES.remove(level);
		}
	}

	/**
	 * The index is capped at size-2, so progress at the last index takes fraction 1 of the last
	 * segment. With three nodes and progress 2, the index is 1 and the result is node 2.
	 */
	private static Vec3 rideOrigin(List<Vec3> nodes, double progress) {
		int index = Math.min((int) Math.floor(progress), nodes.size() - 2);
		double fraction = progress - index;
		return nodes.get(index).lerp(nodes.get(index + 1), fraction);
	}

	private static void setPistonBaseState(ServerLevel level, BlockPos pos, BlockState state) {
		level.setBlock(pos, state, Block.UPDATE_ALL);
	}

	/**
	 * Sends the piston's length and extended flag to players within 128 blocks.
	 */
	private static void broadcastRenderState(ServerLevel level, BlockPos pos, int length, boolean extended) {
		LongPistonRenderPayload payload = new LongPistonRenderPayload(pos, length, extended);
		for (ServerPlayer player : PlayerLookup.around(level, pos, 128.0D)) {
			ServerPlayNetworking.send(player, payload);
		}
	}

	/**
	 * Throttles per position to one message per 40 game ticks, then shows the text in the action
	 * bar of players within 24 blocks.
	 */
	private static void notifyBlocked(ServerLevel level, BlockPos pistonPos, String text) {
		long now = level.getGameTime();
		long key = pistonPos.asLong();
		Long last = NOTICE_TICKS.get(key);
		if (last != null && now - last < 40L) {
			return;
		}
		NOTICE_TICKS.put(key, now);

		Component message = Component.literal(text);
		for (ServerPlayer player : PlayerLookup.around(level, pistonPos, 24.0D)) {
			player.sendSystemMessage(message, true);
		}
	}

	private record RouteObstacle(BlockPos pos, BlockState state) {
	}

	/**
	 * Route cells from the base outward, the markers on them, and the direction of the last step.
	 * headPos needs a non-empty path.
	 */
	private record RoutePath(List<BlockPos> path, List<BlockPos> markers, Direction finalDirection) {
		private BlockPos headPos() {
			return path.getLast();
		}
	}

	/**
	 * The offset is measured from the platform block's lower corner when the rider was recorded.
	 */
	private record RiderSnapshot(UUID uuid, Vec3 offset) {
	}

	/**
	 * progress counts segments between nodes. Riders are copied into a mutable list because
	 * tickRiders removes them.
	 */
	private static final class RiderMove {
		private final List<Vec3> nodes;
		private final List<RiderSnapshot> riders;
		private double progress;

		private RiderMove(List<Vec3> nodes, List<RiderSnapshot> riders) {
			this.nodes = nodes;
			this.riders = new ArrayList<>(riders);
		}
	}

	/**
	 * step is a quarter of the total move and ticksRemaining counts down from 4.
	 */
	private static final class EntityCarry {
		private final UUID entityId;
		private final Vec3 step;
		private int ticksRemaining;

		private EntityCarry(UUID entityId, Vec3 step, int ticksRemaining) {
			this.entityId = entityId;
			this.step = step;
			this.ticksRemaining = ticksRemaining;
		}
	}

	/**
	 * Writes blocks at once but records each position's state from before the transaction so
	 * rollback can restore it. Entity and bond moves wait for commit. After a commit or a
	 * rollback, further rollbacks do nothing.
	 */
	private static final class BlockTransaction {
		private final ServerLevel level;
		private final LinkedHashMap<Long, BlockState> originalStates = new LinkedHashMap<>();
		private final LinkedHashMap<UUID, PendingEntityMove> entityMoves = new LinkedHashMap<>();
		private final List<PendingBondMove> bondMoves = new ArrayList<>();
		private boolean finished;

		private BlockTransaction(ServerLevel level) {
			this.level = level;
		}

		/**
		 * putIfAbsent keeps the earliest state, so a cell written twice is restored to its state
		 * from before the transaction.
		 */
		private void set(BlockPos pos, BlockState state) {
			originalStates.putIfAbsent(pos.asLong(), level.getBlockState(pos));
			level.setBlock(pos, state, Block.UPDATE_ALL);
		}

		/**
		 * Moves of the same entity are summed, for example a corner shift plus the next push.
		 */
		private void moveEntity(Entity entity, Vec3 movement) {
			PendingEntityMove pending = entityMoves.get(entity.getUUID());
			if (pending == null) {
				entityMoves.put(entity.getUUID(), new PendingEntityMove(entity, movement));
			} else {
				entityMoves.put(entity.getUUID(), new PendingEntityMove(entity, pending.movement().add(movement)));
			}
		}

		private void moveBonds(List<BlockPos> sources, int dx, int dy, int dz) {
			bondMoves.add(new PendingBondMove(List.copyOf(sources), dx, dy, dz));
		}

		/**
		 * Bond positions are moved in queue order, and each entity still present and not
		 * spectating gets a carry spread over the next ticks.
		 */
		private void commit() {
			finished = true;
			originalStates.clear();
			for (PendingBondMove pending : bondMoves) {
				PistonBondData.get(level).moveBonded(pending.sources(), pending.dx(), pending.dy(), pending.dz());
			}
			bondMoves.clear();
			for (PendingEntityMove pending : entityMoves.values()) {
				Entity entity = pending.entity();
				if (!entity.isRemoved() && !entity.isSpectator()) {
					scheduleEntityCarry(level, entity, pending.movement());
				}
			}
			entityMoves.clear();
		}

		/**
		 * Restores cells in reverse order of first write and drops the queued entity and bond
		 * moves.
		 */
		private void rollback() {
			if (finished) {
				return;
			}
			List<Map.Entry<Long, BlockState>> entries = new ArrayList<>(originalStates.entrySet());
			for (int i = entries.size() - 1; i >= 0; i--) {
				Map.Entry<Long, BlockState> entry = entries.get(i);
				level.setBlock(BlockPos.of(entry.getKey()), entry.getValue(), Block.UPDATE_ALL);
			}
			finished = true;
			originalStates.clear();
			entityMoves.clear();
			bondMoves.clear();
		}
	}

	private record PendingEntityMove(Entity entity, Vec3 movement) {
	}

	private record PendingBondMove(List<BlockPos> sources, int dx, int dy, int dz) {
	}

	/**
	 * Per-piston motion state. pistonState is the base state captured at start; route may be cut
	 * short when an extension is reversed.
	 */
	private static final class ArmAnimation {
		private final BlockPos pistonPos;
		private final BlockState pistonState;
		private RoutePath route;
		private boolean extending;
		private List<RiderSnapshot> riders;
		private final int pushLimit;
		/**
		 * Number of route cells the arm currently occupies; the tip is at index visibleCount - 1.
		 */
		private int visibleCount;
		/**
		 * Ticks since the last step, reset to 0 at each step.
		 */
		private int ticks;
		/**
		 * Set once a retraction step pulls a block.
		 */
		private boolean pullHandled;

		private ArmAnimation(
				BlockPos pistonPos,
				BlockState pistonState,
				RoutePath route,
				boolean extending,
				int visibleCount,
				int pushLimit,
				List<RiderSnapshot> riders) {
			this.pistonPos = pistonPos;
			this.pistonState = pistonState;
			this.route = route;
			this.extending = extending;
			this.visibleCount = visibleCount;
			this.pushLimit = pushLimit;
			this.riders = List.copyOf(riders);
		}
	}
}
