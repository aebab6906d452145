/*
 * Runs adjustable long pistons on the server, one level per call to tick. A powered piston
 * resolves a route that may turn at air route markers and saves it. It then grows its arm one cell
 * per four-tick step, pushing or turning the blocks ahead of the tip through vanilla
 * PistonStructureResolver results held in a BlockTransaction, which is rolled back when a step
 * cannot finish. Losing power walks the arm back along the saved path, clearing cells and, for
 * sticky pistons, pulling blocks after it. Moved blocks, carried entities and riders are animated
 * by separate per-level queues, which tick advances before it polls each saved piston's power.
 */
package com.ixtero.adjustablepistons;

import com.ixtero.adjustablepistons.net.LongPistonRenderPayload;
import com.ixtero.adjustablepistons.net.RiderMotionPayload;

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
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Static only: all runtime state lives in the level-keyed maps below, and their weak keys let a
 * level's entries go once nothing else holds that level.
 */
public final class LongPistonController {
    private static final int VANILLA_PUSH_LIMIT = 12;
    /**
     * Progress added to a rider move each tick, and the share of a carry applied each tick. 0.25
     * times ARM_STEP_TICKS of 4 gives exactly one full move, so riders and carried entities finish
     * together with the arm step.
     */
    private static final double RIDER_SPEED_BLOCKS_PER_TICK = 0.25;
    /**
     * Length in ticks of every arm step and block move. Display progress is ticks divided by this,
     * so ticks 1, 2, 3 and 4 give 0.25, 0.5, 0.75 and 1.0, and addMotionCells samples the same
     * five points from 0 to 1.
     */
    private static final int ARM_STEP_TICKS = 4;
    /**
     * Rider moves in flight, per level. A rider appears in at most one move, because scheduleRide
     * drops any move that shares a rider before it adds a new one.
     */
    private static final Map<ServerLevel, List<RiderMove>> ACTIVE_RIDES =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Pending entity shifts, each spread over ARM_STEP_TICKS ticks by tickEntityCarries.
     */
    private static final Map<ServerLevel, List<EntityCarry>> ACTIVE_ENTITY_CARRIES =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Block groups animating toward their targets. Each group becomes real blocks when its timer
     * reaches ARM_STEP_TICKS, and while any group exists the cleanup pass leaves bond and rider
     * anchor data alone.
     */
    private static final Map<ServerLevel, List<AnimatedBlockMove>> ACTIVE_BLOCK_MOVES =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Displays of blocks that have just landed, keyed by their target cell. An entry lives only
     * from tickBlockMoves to discardUnusedBlockDisplays within one tick, so a move started in
     * between from that cell reuses the entity instead of spawning a new one.
     */
    private static final Map<ServerLevel, Map<Long, CachedBlockDisplay>> CACHED_BLOCK_DISPLAYS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds at most one arm animation per piston position, because both start methods first remove
     * any animation of the same piston.
     */
    private static final Map<ServerLevel, List<ArmAnimation>> ACTIVE_ARM_ANIMATIONS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Game time before which a powered, unextended piston may not call extend again. It is set 20
     * ticks ahead after a failed start, and dropped once power is gone or the piston is found
     * already extended.
     */
    private static final Map<ServerLevel, Map<Long, Long>> BLOCKED_RETRY_TICKS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Pistons whose saved arm has already been checked against the world, so
     * verifySavedExtensionOnce does its checks only once per extension; retract removes the entry.
     */
    private static final Map<ServerLevel, Set<Long>> VERIFIED_EXTENSIONS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * The fluid state a cell held before an arm part replaced it; clearArmCell puts it back when
     * the cell is cleared.
     */
    private static final Map<ServerLevel, Map<Long, BlockState>> DISPLACED_FLUIDS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Claims on arm cells, from cell key to piston key. The map is held in memory only, so
     * claimSavedArmPath rebuilds claims from saved routes, and claimArmCell also consults the
     * saved paths.
     */
    private static final Map<ServerLevel, Map<Long, Long>> ARM_CELL_OWNERS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Last notice time per piston position, shared by all levels, so at most one blocked message
     * goes out per 40 ticks.
     */
    private static final Map<Long, Long> NOTICE_TICKS = new HashMap<>();
    /**
     * Shared by all levels: it goes up by one on each tick call, and every 200th call runs the
     * cleanup pass for whichever level is being ticked.
     */
    private static int cleanupTicker;

    private LongPistonController() {
    }

    /**
     * The queues run before the power poll. tickBlockMoves runs before tickArmAnimations, so
     * displays cached at newly filled cells can be taken by moves that arm steps start in the same
     * tick; discardUnusedBlockDisplays then drops whatever was not reused.
     */
    public static void tick(ServerLevel level) {
        tickBlockMoves(level);
        tickEntityCarries(level);
        tickRiders(level);
        tickArmAnimations(level);
        discardUnusedBlockDisplays(level);

        PistonLengthData lengthData = PistonLengthData.get(level);
        // Every 200th call prunes saved per-piston data for pistons that are gone.
        if (++cleanupTicker % 200 == 0) {
            lengthData.removeMissingPistons(level);
            PistonModeData.get(level).removeMissingPistons(level);
            PistonRouteData.get(level).removeMissingPistons(level);
            PistonCapacityData.get(level).removeMissingPistons(level);
            PistonPushLimitData.get(level).removeMissingPistons(level);
            // Bond and rider anchor data are pruned only when no block is mid-move, because a
            // moving block's source is already air while its target is not placed until the move
            // ends.
            List<AnimatedBlockMove> movingBlocks = ACTIVE_BLOCK_MOVES.get(level);
            if (movingBlocks == null || movingBlocks.isEmpty()) {
                PistonBondData.get(level).removeMissingBlocks(level);
                PistonRiderAnchorData.get(level).removeMissingBlocks(level);
            }
            PistonPumpData.get(level).removeMissingPistons(level);
        }

        // Polls every piston with a saved length. Pistons with a running animation are skipped
        // because tickArmAnimations drives them, and a saved length below 1 does nothing. A
        // position that no longer holds an adjustable piston has its arm cleared without its
        // markers being put back.
        for (Map.Entry<Long, Integer> entry : lengthData.entries()) {
            BlockPos pos = BlockPos.of(entry.getKey());
            BlockState state = level.getBlockState(pos);
            if (EmberAdjustablePistons.isAdjustablePiston(state) && entry.getValue() >= 1
                    && !isArmAnimating(level, pos)) {
                handlePower(level, pos, state, entry.getValue());
            } else if (!EmberAdjustablePistons.isAdjustablePiston(state)) {
                clearSavedExtension(level, pos, false);
            }
        }
    }

    /**
     * Retracts with the old length first, then reacts to power with the new length. If the
     * retraction started an animation, handlePower returns at once because the piston is
     * animating, so the new length takes effect when the poll in tick next finds the piston idle.
     */
    public static void onLengthChanged(ServerLevel level, BlockPos pos, BlockState state,
                                       int oldLength, int newLength) {
        if (oldLength >= 1 && oldLength != newLength) {
            retract(level, pos, state, oldLength);
        }
        if (newLength >= 1) {
            handlePower(level, pos, level.getBlockState(pos), newLength);
        }
    }

    /**
     * Neighbor updates matter only for pistons with a saved length of at least 1.
     */
    public static void onNeighborChanged(ServerLevel level, BlockPos pos, BlockState state) {
        int length = PistonLengthData.get(level).getLength(pos);
        if (length >= 1) {
            handlePower(level, pos, state, length);
        }
    }

    /**
     * The length may not change while the piston is extended or still has a saved route. A length
     * of 1 or less skips the scan; otherwise up to 16 cells straight ahead are checked for arm
     * parts or for a head facing this way.
     */
    public static boolean isLengthChangeLocked(ServerLevel level, BlockPos pos,
                                               BlockState state, int length) {
        if (EmberAdjustablePistons.isExtended(state)) {
            return true;
        }
        if (!PistonRouteData.get(level).getPath(pos).isEmpty()) {
            return true;
        }
        if (length <= 1) {
            return false;
        }
        Direction direction = state.getValue(PistonBaseBlock.FACING);
        for (int i = 1; i <= Math.min(length, 16); i++) {
            BlockState extensionState = level.getBlockState(pos.relative(direction, i));
            if (EmberAdjustablePistons.isInternalArm(extensionState)
                    || isMatchingHead(extensionState, direction)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Power can come from any neighbor except the front one, from the signal check of the piston
     * cell toward DOWN, or from any neighbor of the cell above except the piston itself. A signal
     * that reaches only the block above therefore still powers the piston.
     */
    private static boolean hasEchoPower(ServerLevel level, BlockPos pistonPos, BlockState pistonState) {
        if (!EmberAdjustablePistons.isAdjustablePiston(pistonState)) {
            return false;
        }
        Direction front = pistonState.getValue(PistonBaseBlock.FACING);
        for (Direction side : Direction.values()) {
            if (side != front && level.hasSignal(pistonPos.relative(side), side)) {
                return true;
            }
        }
        if (level.hasSignal(pistonPos, Direction.DOWN)) {
            return true;
        }
        BlockPos above = pistonPos.above();
        for (Direction side : Direction.values()) {
            if (side != Direction.DOWN && level.hasSignal(above.relative(side), side)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rereads the block, because callers may hold an older state, and skips pistons whose arm is
     * animating. Power and the EXTENDED flag choose the action: extend when powered and not
     * extended, unless a retry delay is pending; retract when unpowered and extended; check the
     * saved arm once when powered and already extended. An unpowered, unextended piston needs
     * nothing.
     */
    private static void handlePower(ServerLevel level, BlockPos pos, BlockState state, int length) {
        if (isArmAnimating(level, pos)) {
            return;
        }
        state = level.getBlockState(pos);
        if (!EmberAdjustablePistons.isAdjustablePiston(state)) {
            return;
        }
        boolean powered = hasEchoPower(level, pos, state);
        boolean extended = state.getValue(PistonBaseBlock.EXTENDED);
        // Losing power clears any retry delay, so the next time the piston is powered it extends
        // at once.
        if (!powered) {
            Map<Long, Long> retries = BLOCKED_RETRY_TICKS.get(level);
            if (retries != null) {
                retries.remove(pos.asLong());
            }
        }

        if (powered && !extended) {
            // A missing entry defaults to 0, which every game time passes.
            long retryAt = BLOCKED_RETRY_TICKS.computeIfAbsent(level, ignored -> new HashMap<>())
                    .getOrDefault(pos.asLong(), 0L);
            if (level.getGameTime() >= retryAt) {
                extend(level, pos, state, length);
            }
        } else if (!powered && extended) {
            retract(level, pos, state, length);
        } else if (powered) {
            // The check can find the saved arm broken and reset the base to unextended; the reread
            // below then extends it again in the same call.
            verifySavedExtensionOnce(level, pos, state);
            BlockState recoveredState = level.getBlockState(pos);
            if (EmberAdjustablePistons.isAdjustablePiston(recoveredState)
                    && !recoveredState.getValue(PistonBaseBlock.EXTENDED)) {
                extend(level, pos, recoveredState, length);
            }
            Map<Long, Long> retries = BLOCKED_RETRY_TICKS.get(level);
            if (retries != null) {
                retries.remove(pos.asLong());
            }
        }
    }

    /**
     * Runs at most once per piston until retract clears the flag. An intact arm has its cells
     * claimed again in ARM_CELL_OWNERS, which matters because that map lives only in memory. A
     * broken arm is torn down: its arm cells are cleared, markers are put back, the route is
     * dropped, the base is set unextended and clients are told length 0. The flag is not set then,
     * so the rebuilt arm sets it when its extension finishes.
     */
    private static void verifySavedExtensionOnce(ServerLevel level, BlockPos pistonPos,
                                                 BlockState pistonState) {
        Set<Long> verified = VERIFIED_EXTENSIONS.computeIfAbsent(level, ignored -> new HashSet<>());
        long key = pistonPos.asLong();
        if (verified.contains(key)) {
            return;
        }

        PistonRouteData routeData = PistonRouteData.get(level);
        List<BlockPos> savedPath = routeData.getPath(pistonPos);
        if (isSavedExtensionIntact(level, pistonPos, pistonState, savedPath)) {
            claimSavedArmPath(level, pistonPos, savedPath);
            verified.add(key);
            return;
        }

        for (BlockPos pathPos : savedPath) {
            BlockState pathState = level.getBlockState(pathPos);
            if (EmberAdjustablePistons.isInternalArm(pathState)) {
                clearArmCell(level, pistonPos, pathPos, pathState);
            }
        }
        restoreMarkers(level, routeData.getMarkerBlueprint(pistonPos));
        routeData.clearRoute(pistonPos);
        setPistonBaseState(level, pistonPos, pistonState.setValue(PistonBaseBlock.EXTENDED, false));
        broadcastRenderState(level, pistonPos, 0, false);
    }

    /**
     * A saved path is intact only if each cell is new and exactly one block from the one before
     * it, every cell but the last is an arm part other than a head, and the last is a head facing
     * the direction of travel into it, or across it on a saved marker where the route turns. An
     * empty path never counts as intact.
     */
    private static boolean isSavedExtensionIntact(ServerLevel level, BlockPos pistonPos,
                                                  BlockState pistonState, List<BlockPos> savedPath) {
        if (savedPath.isEmpty()) {
            return false;
        }
        Set<Long> visited = new HashSet<>();
        BlockPos previous = pistonPos;
        Direction travel = pistonState.getValue(PistonBaseBlock.FACING);
        for (int i = 0; i < savedPath.size(); i++) {
            BlockPos pos = savedPath.get(i);
            if (!visited.add(pos.asLong()) || previous.distManhattan(pos) != 1) {
                return false;
            }
            // Each step's direction replaces travel. Because the check above requires adjacent
            // cells, the fallback never applies here.
            travel = directionBetween(previous, pos, travel);
            BlockState state = level.getBlockState(pos);
            boolean last = i == savedPath.size() - 1;
            if (last) {
                if (!state.is(EmberAdjustablePistons.LONG_PISTON_HEAD)
                        || state.getValue(LongPistonHeadBlock.FACING) != travel
                        && (state.getValue(LongPistonHeadBlock.FACING).getAxis() == travel.getAxis()
                        || !PistonRouteData.get(level).getMarkers(pistonPos).contains(pos))) {
                    return false;
                }
            } else if (!EmberAdjustablePistons.isInternalArm(state)
                    || state.is(EmberAdjustablePistons.LONG_PISTON_HEAD)) {
                return false;
            }
            previous = pos;
        }
        return true;
    }

    /**
     * Called when an extension animation reaches its last cell, so a later powered poll does not
     * check the arm again.
     */
    private static void markExtensionVerified(ServerLevel level, BlockPos pistonPos) {
        VERIFIED_EXTENSIONS.computeIfAbsent(level, ignored -> new HashSet<>())
                .add(pistonPos.asLong());
    }

    /**
     * Called at the start of retract, so the next extension is checked afresh.
     */
    private static void clearExtensionVerified(ServerLevel level, BlockPos pistonPos) {
        Set<Long> verified = VERIFIED_EXTENSIONS.get(level);
        if (verified != null) {
            verified.remove(pistonPos.asLong());
        }
    }

    /**
     * Starts an extension without placing any arm: only the base state, the saved route and a new
     * ArmAnimation are set up here, and tickArmAnimations places cells step by step. A null route
     * means the walk looped or met more than one turn choice; the piston then waits 20 ticks
     * before trying again.
     */
    private static void extend(ServerLevel level, BlockPos pistonPos, BlockState pistonState, int length) {
        Direction initialDirection = pistonState.getValue(PistonBaseBlock.FACING);
        RoutePath route = resolveRoute(level, pistonPos, initialDirection, length);
        if (route == null) {
            markBlockedRetry(level, pistonPos);
            notifyBlocked(level, pistonPos, "The air-marker route loops or has more than one turn choice.");
            return;
        }

        // Only the base change goes through the transaction. On failure, rollback restores the
        // unextended base, and the saved route is cleared by hand.
        BlockTransaction transaction = new BlockTransaction(level);
        try {
            transaction.set(pistonPos, pistonState.setValue(PistonBaseBlock.EXTENDED, true));
            PistonRouteData.get(level).saveRoute(pistonPos, route.path(), route.markers());
            startExtensionAnimation(level, pistonPos, pistonState, route);
            transaction.commit();
            level.playSound(null, pistonPos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.5F, 0.6F);
            // Sent with the full path length and marked visible before any arm cell exists.
            broadcastRenderState(level, pistonPos, route.path().size(), true);
        } catch (RuntimeException exception) {
            transaction.rollback();
            PistonRouteData.get(level).clearRoute(pistonPos);
            EmberAdjustablePistons.LOGGER.error("Failed to start piston extension at {}", pistonPos, exception);
            markBlockedRetry(level, pistonPos);
            notifyBlocked(level, pistonPos, "The piston stopped safely because extension could not start.");
        }
    }

    /**
     * Builds the route for a reversed extension from the cells already reached. Markers not on
     * those cells are dropped. The final direction is that of the last step, or initialDirection
     * when only one cell was reached.
     */
    private static RoutePath routeFromReached(List<BlockPos> reached, List<BlockPos> originalMarkers,
                                              Direction initialDirection) {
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
     * True when every step, starting from the base, goes in the base's facing direction; an empty
     * path counts as straight.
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
     * Clears the verified flag first, so the next extension is checked afresh. With no saved route
     * there is nothing to animate: arm parts straight ahead are cleared at once and the base is
     * unset. Otherwise an animation walks the saved route back, but only if the base is still
     * extended; a piston with a route and an unextended base is left unchanged.
     */
    private static void retract(ServerLevel level, BlockPos pistonPos, BlockState pistonState, int length) {
        clearExtensionVerified(level, pistonPos);
        boolean wasExtended = pistonState.getValue(PistonBaseBlock.EXTENDED);
        PistonRouteData routeData = PistonRouteData.get(level);
        List<BlockPos> path = routeData.getPath(pistonPos);
        if (path.isEmpty()) {
            clearStraightFallback(level, pistonPos, pistonState.getValue(PistonBaseBlock.FACING), length);
            if (wasExtended) {
                setPistonBaseState(level, pistonPos, pistonState.setValue(PistonBaseBlock.EXTENDED, false));
            }
            return;
        }

        RoutePath route = routeFromSaved(path, routeData.getMarkers(pistonPos),
                pistonState.getValue(PistonBaseBlock.FACING));
        // Riders are taken from the cell in front of the head when that cell holds a block that
        // cannot simply be replaced, so they follow the payload; otherwise they are taken from the
        // head cell itself.
        BlockPos frontPos = route.headPos().relative(route.finalDirection());
        boolean ridersOnPayload = hasPayloadAt(level, frontPos, route.finalDirection());
        BlockPos riderAnchor = ridersOnPayload ? frontPos : route.headPos();
        List<RiderSnapshot> riders = PistonModeData.get(level).isRiderEnabled(pistonPos)
                ? collectRiders(level, riderAnchor) : List.of();

        if (wasExtended) {
            startRetractionAnimation(level, pistonPos, pistonState, route, riders, ridersOnPayload);
            level.playSound(null, pistonPos, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.5F, 0.6F);
        }
    }

    /**
     * Walks exactly length cells from the piston, so a non-null result always has length path
     * cells. Blueprint markers that still stand are gathered first. A marker met on the walk may
     * turn the arm: the one perpendicular neighbor that is also a marker sets the new direction,
     * and that neighbor is then passed straight through. Example: piston at x facing east, length
     * 4, markers at x+2 and one block south of it; the cells are x+1, x+2, x+2 one south and x+2
     * two south, ending facing south.
     */
    private static RoutePath resolveRoute(ServerLevel level, BlockPos pistonPos,
                                          Direction initialDirection, int length) {
        List<BlockPos> path = new ArrayList<>(length);
        List<BlockPos> markers = new ArrayList<>();
        PistonRouteData routeData = PistonRouteData.get(level);
        List<BlockPos> survivingMarkers = new ArrayList<>();
        Set<Long> rememberedMarkers = new HashSet<>();
        for (BlockPos marker : routeData.getMarkerBlueprint(pistonPos)) {
            if (level.getBlockState(marker).is(EmberAdjustablePistons.AIR_ROUTE_MARKER)) {
                survivingMarkers.add(marker);
                rememberedMarkers.add(marker.asLong());
            }
        }
        routeData.rememberMarkers(pistonPos, survivingMarkers);
        Set<Long> visited = new HashSet<>();
        Set<Long> consumedTurnMarkers = new HashSet<>();
        BlockPos current = pistonPos;
        Direction direction = initialDirection;

        for (int i = 0; i < length; i++) {
            BlockPos next = current.relative(direction);
            // Stepping onto a cell already on the path means the markers form a loop, so no route
            // is returned.
            if (!visited.add(next.asLong())) {
                return null;
            }

            if (isRouteMarker(level, next, rememberedMarkers)) {
                markers.add(next);
                // This cell is the turn target chosen at the previous marker. Entering it uses up
                // the turn, so two adjacent markers make one bend, and no new turn is looked for
                // here.
                if (consumedTurnMarkers.remove(next.asLong())) {
                    path.add(next);
                    current = next;
                } else {
                    List<Direction> turns = findTurnDirections(level, next, direction, rememberedMarkers);
                    // Two or more candidate turns are ambiguous and cancel the route.
                    if (turns.size() > 1) {
                        return null;
                    }
                    Direction turn = turns.isEmpty() ? null : turns.getFirst();
                    path.add(next);
                    current = next;
                    // The direction changes while current stays on the marker, so the next step
                    // enters the chosen neighbor. When the last step lands on a turning marker,
                    // the route ends with its final direction already pointing along the turn.
                    if (turn != null) {
                        consumedTurnMarkers.add(next.relative(turn).asLong());
                        direction = turn;
                    }
                }
            } else {
                path.add(next);
                current = next;
            }
        }

        PistonRouteData.get(level).rememberMarkers(pistonPos, markers);
        return new RoutePath(List.copyOf(path), List.copyOf(markers), direction);
    }

    private static boolean isRouteMarker(ServerLevel level, BlockPos pos, Set<Long> rememberedMarkers) {
        return level.getBlockState(pos).is(EmberAdjustablePistons.AIR_ROUTE_MARKER)
                || rememberedMarkers.contains(pos.asLong());
    }

    /**
     * Only the four directions off the travel axis are candidates. Markers standing in the world
     * take priority; remembered blueprint markers are used only when no standing one is found.
     */
    private static List<Direction> findTurnDirections(ServerLevel level, BlockPos anchor,
                                                      Direction travelDirection,
                                                      Set<Long> rememberedMarkers) {
        List<Direction> physical = new ArrayList<>();
        List<Direction> remembered = new ArrayList<>();
        for (Direction candidate : Direction.values()) {
            if (candidate.getAxis() != travelDirection.getAxis()) {
                BlockPos candidatePos = anchor.relative(candidate);
                if (level.getBlockState(candidatePos).is(EmberAdjustablePistons.AIR_ROUTE_MARKER)) {
                    physical.add(candidate);
                } else if (rememberedMarkers.contains(candidatePos.asLong())) {
                    remembered.add(candidate);
                }
            }
        }
        return physical.isEmpty() ? remembered : physical;
    }

    private static List<RouteObstacle> collectRouteObstacles(ServerLevel level, RoutePath route,
                                                             Direction initialDirection) {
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
     * Cells that the arm or a payload may enter without moving anything. Piston and arm blocks
     * never qualify. Air, route markers, replaceable blocks, any state holding fluid and blocks
     * that pistons destroy all do.
     */
    private static boolean isRouteReplaceable(BlockState state, Direction direction) {
        if (EmberAdjustablePistons.isAdjustablePiston(state)
                || EmberAdjustablePistons.isInternalArm(state)) {
            return false;
        }
        return state.isAir()
                || state.is(EmberAdjustablePistons.AIR_ROUTE_MARKER)
                || state.canBeReplaced()
                || !state.getFluidState().isEmpty()
                || state.getPistonPushReaction() == PushReaction.DESTROY;
    }

    /**
     * Clears the cell the head is about to enter, one step past the current tip. Piston parts
     * there stop the step. A water or lava block is removed only in pump mode; otherwise it is
     * left for the arm, and its fluid is remembered when the part is placed. Any other block that
     * is not replaceable is pushed as a vanilla piston standing at the tip would push it.
     */
    private static boolean pushAtTip(ServerLevel level, BlockPos pistonPos, BlockPos headPos,
                                     Direction direction, int pushLimit,
                                     BlockTransaction transaction) {
        BlockPos frontPos = headPos.relative(direction);
        BlockState frontState = level.getBlockState(frontPos);
        if (EmberAdjustablePistons.isAdjustablePiston(frontState)
                || EmberAdjustablePistons.isInternalArm(frontState)) {
            return false;
        }
        if (isFluidBlock(frontState)) {
            if (PistonPumpData.get(level).removes(pistonPos)) {
                transaction.set(frontPos, Blocks.AIR.defaultBlockState());
            }
            return true;
        }
        if (isRouteReplaceable(frontState, direction)) {
            return true;
        }

        return applyVanillaResolver(level, headPos, direction, true, pushLimit,
                PistonModeData.get(level).isRiderEnabled(pistonPos), transaction);
    }

    /**
     * Pulls along a straight route after the arm is gone, working from the far end back toward the
     * base. Each cell gets a retracting vanilla resolver whose fake piston sits one cell behind
     * it. All resolves share one transaction, so a single failure rolls back every pull already
     * applied.
     */
    private static boolean pullAlongStraightRoute(ServerLevel level, RoutePath route,
                                                  int pushLimit, boolean riderEnabled) {
        Direction pistonDirection = route.finalDirection();
        BlockTransaction transaction = new BlockTransaction(level);
        for (int i = route.path().size() - 1; i >= 0; i--) {
            BlockPos target = route.path().get(i);
            BlockPos fakePistonPos = target.relative(pistonDirection.getOpposite());
            if (!applyVanillaResolver(level, fakePistonPos, pistonDirection, false, pushLimit, riderEnabled, transaction)) {
                transaction.rollback();
                return false;
            }
        }
        transaction.commit();
        return true;
    }

    /**
     * Moves one block structure by one cell, as a vanilla piston at pistonPos facing
     * pistonDirection would. After resolving with the configured limit, the push is narrowed or
     * widened by bond groups, and its destinations and the block moves still in flight are
     * checked; only then does the world change. Everything goes through the caller's transaction:
     * destroyed and source cells become air at once, while the blocks themselves are only queued
     * and appear at their targets when the move animation ends.
     */
    private static boolean applyVanillaResolver(ServerLevel level, BlockPos pistonPos,
                                                Direction pistonDirection, boolean extending,
                                                int pushLimit, boolean riderEnabled,
                                                BlockTransaction transaction) {
        PistonStructureResolver resolver =
                new PistonStructureResolver(level, pistonPos, pistonDirection, extending);
        if (!EchoPushLimitContext.resolveWithLimit(pushLimit, resolver::resolve)) {
            return false;
        }

        // For a retracting resolver this is the opposite of pistonDirection; all moves below use
        // this direction.
        Direction movementDirection = resolver.getPushDirection();
        List<BlockPos> toPush = new ArrayList<>(resolver.getToPush());
        List<BlockPos> toDestroy = new ArrayList<>(resolver.getToDestroy());
        if (!prepareSelectedPayload(level, movementDirection, pushLimit, toPush, toDestroy)) {
            return false;
        }
        if (!arePayloadDestinationsClear(level, movementDirection, toPush, toDestroy)) {
            return false;
        }
        if (hasActiveStraightPayloadCollision(level, toPush, movementDirection)) {
            return false;
        }
        // Entities and block snapshots are gathered before any cell is cleared, because both read
        // the blocks where they stand now, including block entity data.
        Map<UUID, Entity> carriedEntities =
                collectEntitiesForMovedBlocks(level, toPush, riderEnabled);

        Map<Long, BlockSnapshot> movedStates = new LinkedHashMap<>();
        for (BlockPos source : toPush) {
            movedStates.put(source.asLong(), captureBlock(level, source));
        }

        // Destroyed cells are cleared before the sources. The transaction records each cell's
        // original state the first time the cell is set, so rollback restores every cell it
        // touched.
        for (BlockPos destroyPos : toDestroy) {
            transaction.set(destroyPos, Blocks.AIR.defaultBlockState());
        }
        for (BlockPos source : toPush) {
            transaction.set(source, Blocks.AIR.defaultBlockState());
        }
        for (BlockPos source : toPush) {
            BlockSnapshot snapshot = movedStates.get(source.asLong());
            transaction.queueSnapshotMove(source, source.relative(movementDirection),
                    snapshot, snapshot.state());
        }
        // Carried entities get the same one-block shift. The transaction sums shifts per entity
        // and turns them into four-tick carries on commit.
        Vec3 movement = new Vec3(movementDirection.getStepX(),
                movementDirection.getStepY(), movementDirection.getStepZ());
        for (Entity entity : carriedEntities.values()) {
            transaction.moveEntity(entity, movement);
        }
        transaction.moveBonds(toPush, movementDirection.getStepX(),
                movementDirection.getStepY(), movementDirection.getStepZ());
        return true;
    }

    /**
     * Applies bond groups to a resolved push. If the first pushed block belongs to a group, the
     * push becomes exactly that group and nothing is destroyed; otherwise expandBondedMove adds
     * every bonded group the push reaches. In both cases no piston base or arm part may be in
     * either list. Group id 0 is treated as no group, which is also what an empty push gets.
     */
    private static boolean prepareSelectedPayload(ServerLevel level, Direction movementDirection,
                                                  int pushLimit, List<BlockPos> toPush,
                                                  List<BlockPos> toDestroy) {
        if (containsProtectedPistonPart(level, toPush)
                || containsProtectedPistonPart(level, toDestroy)) {
            return false;
        }

        PistonBondData bonds = PistonBondData.get(level);
        int selectedGroup = toPush.isEmpty() ? 0 : bonds.groupAt(toPush.getFirst());
        if (selectedGroup == 0) {
            if (!expandBondedMove(level, movementDirection, pushLimit, toPush, toDestroy)) {
                return false;
            }
            // Checked again, because the obstacle resolves inside expandBondedMove can add new
            // cells.
            return !containsProtectedPistonPart(level, toPush)
                    && !containsProtectedPistonPart(level, toDestroy);
        }

        List<BlockPos> selected = bonds.positionsInGroup(selectedGroup);
        // A selected group must be non-empty and within the push limit. Each member must be a
        // movable real block, so air, arm parts, bases and markers all refuse the move.
        if (selected.isEmpty() || selected.size() > pushLimit) {
            return false;
        }
        for (BlockPos member : selected) {
            BlockState state = level.getBlockState(member);
            if (state.isAir()
                    || EmberAdjustablePistons.isInternalArm(state)
                    || EmberAdjustablePistons.isAdjustablePiston(state)
                    || state.is(EmberAdjustablePistons.AIR_ROUTE_MARKER)
                    || !isVanillaMovable(level, member, state, movementDirection)) {
                return false;
            }
        }
        // The lists are edited in place, because the callers go on to use them.
        toPush.clear();
        toPush.addAll(selected);
        toDestroy.clear();
        return true;
    }

    private static boolean containsProtectedPistonPart(ServerLevel level, List<BlockPos> positions) {
        for (BlockPos pos : positions) {
            BlockState state = level.getBlockState(pos);
            if (EmberAdjustablePistons.isAdjustablePiston(state)
                    || EmberAdjustablePistons.isInternalArm(state)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A destination may be another source, since that block leaves too, or a cell being destroyed;
     * only the remaining destinations are tested against the world. Example: for three blocks in a
     * row pushed east, only the cell east of the last block is checked.
     */
    private static boolean arePayloadDestinationsClear(ServerLevel level, Direction movementDirection,
                                                       List<BlockPos> toPush, List<BlockPos> toDestroy) {
        Set<Long> sourceKeys = new HashSet<>();
        Set<Long> destroyKeys = new HashSet<>();
        for (BlockPos source : toPush) {
            sourceKeys.add(source.asLong());
        }
        for (BlockPos destroy : toDestroy) {
            destroyKeys.add(destroy.asLong());
        }
        for (BlockPos source : toPush) {
            BlockPos destination = source.relative(movementDirection);
            long key = destination.asLong();
            if (!sourceKeys.contains(key) && !destroyKeys.contains(key)
                    && !isRouteReplaceable(level.getBlockState(destination), movementDirection)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each straight move is modeled as a slide from its source to the neighbor along the movement
     * direction.
     */
    private static boolean hasActiveStraightPayloadCollision(ServerLevel level, List<BlockPos> sources,
                                                             Direction movementDirection) {
        List<VirtualAssemblyMotion> motions = new ArrayList<>(sources.size());
        for (BlockPos source : sources) {
            motions.add(VirtualAssemblyMotion.straight(source, source.relative(movementDirection)));
        }
        return hasActivePayloadCollision(level, motions);
    }

    /**
     * A source with no computed target counts as a collision, so the move is refused.
     */
    private static boolean hasActiveTurningPayloadCollision(ServerLevel level, List<BlockPos> sources,
                                                            Map<Long, Long> targets, BlockPos pivot,
                                                            Direction incoming, Direction outgoing,
                                                            Vec3 translation) {
        List<VirtualAssemblyMotion> motions = new ArrayList<>(sources.size());
        for (BlockPos source : sources) {
            Long targetKey = targets.get(source.asLong());
            if (targetKey == null) {
                return true;
            }
            motions.add(VirtualAssemblyMotion.turn(source, BlockPos.of(targetKey), pivot,
                    incoming, outgoing, translation));
        }
        return hasActivePayloadCollision(level, motions);
    }

    /**
     * Builds the set of cells swept by every block move still animating, then refuses the proposal
     * if any cell it sweeps is in that set. With no active moves or no proposed motion there is
     * nothing to collide with.
     */
    private static boolean hasActivePayloadCollision(ServerLevel level,
                                                     List<VirtualAssemblyMotion> proposedMotions) {
        List<AnimatedBlockMove> activeMoves = ACTIVE_BLOCK_MOVES.get(level);
        if (activeMoves == null || activeMoves.isEmpty() || proposedMotions.isEmpty()) {
            return false;
        }

        Set<Long> occupiedCells = new HashSet<>();
        for (AnimatedBlockMove activeMove : activeMoves) {
            for (AnimatedBlock block : activeMove.blocks) {
                addMotionCells(occupiedCells, block.placement().motion());
            }
        }

        for (VirtualAssemblyMotion proposed : proposedMotions) {
            Set<Long> proposedCells = new HashSet<>();
            addMotionCells(proposedCells, proposed);
            for (long cell : proposedCells) {
                if (occupiedCells.contains(cell)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds every block cell a unit cube touches while it follows the motion. Progress is sampled
     * at five points, from 0 to 1 in steps of 0.25; at each point the eight corners are
     * transformed, their bounding box is taken and the cells inside it are added. The epsilon
     * keeps a box edge that lies exactly on a cell boundary from adding the next cell. Example: a
     * slide from (0,0,0) to (1,0,0) spans x 0 to 1 at the start, giving only cell 0, and x 0.5 to
     * 1.5 halfway, giving cells 0 and 1.
     */
    private static void addMotionCells(Set<Long> cells, VirtualAssemblyMotion motion) {
        final double epsilon = 1.0e-7;
        for (int step = 0; step <= ARM_STEP_TICKS; step++) {
            double progress = step / (double) ARM_STEP_TICKS;
            Vec3 base = motion.position(progress);
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;
            for (int x = 0; x <= 1; x++) {
                for (int y = 0; y <= 1; y++) {
                    for (int z = 0; z <= 1; z++) {
                        Vec3 corner = base.add(
                                motion.transformedOffset(new Vec3(x, y, z), progress));
                        minX = Math.min(minX, corner.x);
                        minY = Math.min(minY, corner.y);
                        minZ = Math.min(minZ, corner.z);
                        maxX = Math.max(maxX, corner.x);
                        maxY = Math.max(maxY, corner.y);
                        maxZ = Math.max(maxZ, corner.z);
                    }
                }
            }
            int firstX = (int) Math.floor(minX + epsilon);
            int firstY = (int) Math.floor(minY + epsilon);
            int firstZ = (int) Math.floor(minZ + epsilon);
            int lastX = (int) Math.floor(maxX - epsilon);
            int lastY = (int) Math.floor(maxY - epsilon);
            int lastZ = (int) Math.floor(maxZ - epsilon);
            for (int x = firstX; x <= lastX; x++) {
                for (int y = firstY; y <= lastY; y++) {
                    for (int z = firstZ; z <= lastZ; z++) {
                        cells.add(new BlockPos(x, y, z).asLong());
                    }
                }
            }
        }
    }

    /**
     * Widens an unbonded push to whole bond groups. The scan index runs over a list that keeps
     * growing, so groups reached through blocks added later are expanded too, each group once.
     * Every member must be a movable real block. For each member whose destination holds a block
     * outside the push, a vanilla resolver starting at that member runs, and its push and destroy
     * cells are merged in. If the push ever passes pushLimit, the whole move fails.
     */
    private static boolean expandBondedMove(ServerLevel level, Direction movementDirection,
                                            int pushLimit,
                                            List<BlockPos> toPush, List<BlockPos> toDestroy) {
        PistonBondData bonds = PistonBondData.get(level);
        Set<Long> pushKeys = new HashSet<>();
        Set<Long> destroyKeys = new HashSet<>();
        Set<Integer> expandedGroups = new HashSet<>();
        for (BlockPos pos : toPush) {
            pushKeys.add(pos.asLong());
        }
        for (BlockPos pos : toDestroy) {
            destroyKeys.add(pos.asLong());
        }

        for (int scan = 0; scan < toPush.size(); scan++) {
            int groupId = bonds.groupAt(toPush.get(scan));
            if (groupId == 0 || !expandedGroups.add(groupId)) {
                continue;
            }
            List<BlockPos> members = bonds.positionsInGroup(groupId);
            for (BlockPos member : members) {
                BlockState memberState = level.getBlockState(member);
                if (memberState.isAir()
                        || EmberAdjustablePistons.isInternalArm(memberState)
                        || EmberAdjustablePistons.isAdjustablePiston(memberState)
                        || memberState.is(EmberAdjustablePistons.AIR_ROUTE_MARKER)
                        || !isVanillaMovable(level, member, memberState, movementDirection)) {
                    return false;
                }
                if (pushKeys.add(member.asLong())) {
                    toPush.add(member.immutable());
                    if (toPush.size() > pushLimit) {
                        return false;
                    }
                }
            }
            for (BlockPos member : members) {
                BlockPos destination = member.relative(movementDirection);
                long destinationKey = destination.asLong();
                if (pushKeys.contains(destinationKey) || destroyKeys.contains(destinationKey)) {
                    continue;
                }
                BlockState destinationState = level.getBlockState(destination);
                if (isRouteReplaceable(destinationState, movementDirection)) {
                    continue;
                }
                // The member acts as a fake piston facing the movement, so this resolves the
                // structure the member would push in front of it.
                PistonStructureResolver obstacle = new PistonStructureResolver(
                        level, member, movementDirection, true);
                if (!EchoPushLimitContext.resolveWithLimit(pushLimit, obstacle::resolve)) {
                    return false;
                }
                for (BlockPos destroyPos : obstacle.getToDestroy()) {
                    if (destroyKeys.add(destroyPos.asLong())) {
                        toDestroy.add(destroyPos);
                    }
                }
                for (BlockPos obstaclePos : obstacle.getToPush()) {
                    if (pushKeys.add(obstaclePos.asLong())) {
                        toPush.add(obstaclePos);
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
     * Gathers entities that should travel with the moved blocks, using the block states before
     * they are cleared. Slime and honey grab anything within 0.18 of the block, and rider mode
     * widens every block by 0.35. Otherwise only a slab from 0.92 to 1.35 above the block's base
     * is searched, which catches things standing on top. Spectators and entities already moving as
     * riders are left out, and each entity is kept once.
     */
    private static Map<UUID, Entity> collectEntitiesForMovedBlocks(ServerLevel level,
                                                                  List<BlockPos> movedBlocks,
                                                                  boolean riderEnabled) {
        Map<UUID, Entity> entities = new LinkedHashMap<>();
        for (BlockPos pos : movedBlocks) {
            BlockState state = level.getBlockState(pos);
            boolean adhesive = state.is(Blocks.SLIME_BLOCK) || state.is(Blocks.HONEY_BLOCK);
            AABB contactArea;
            if (adhesive) {
                contactArea = new AABB(pos).inflate(0.18);
            } else if (riderEnabled) {
                contactArea = new AABB(pos).inflate(0.35);
            } else {
                contactArea = new AABB(pos.getX(), pos.getY() + 0.92, pos.getZ(),
                        pos.getX() + 1.0, pos.getY() + 1.35, pos.getZ() + 1.0);
            }
            for (Entity entity : level.getEntities((Entity) null, contactArea,
                    candidate -> !candidate.isSpectator()
                            && !isActiveRider(level, candidate.getUUID()))) {
                entities.putIfAbsent(entity.getUUID(), entity);
            }
        }
        return entities;
    }

    private static void pushEntitiesAlongRoute(ServerLevel level, RoutePath route,
                                               List<RiderSnapshot> riders) {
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
            AABB cell = new AABB(pos.getX(), pos.getY(), pos.getZ(),
                    pos.getX() + 1.0, pos.getY() + 1.0, pos.getZ() + 1.0);
            Vec3 offset = new Vec3(direction.getStepX(), direction.getStepY(), direction.getStepZ());
            for (Entity entity : level.getEntities((Entity) null, cell,
                    candidate -> !candidate.isSpectator() && !riderIds.contains(candidate.getUUID()))) {
                entity.move(MoverType.PISTON, offset);
                entity.resetFallDistance();
                entity.hurtMarked = true;
            }
        }
        BlockPos front = route.headPos().relative(route.finalDirection());
        AABB frontCell = new AABB(front.getX(), front.getY(), front.getZ(),
                front.getX() + 1.0, front.getY() + 1.0, front.getZ() + 1.0);
        Vec3 finalOffset = new Vec3(route.finalDirection().getStepX(),
                route.finalDirection().getStepY(), route.finalDirection().getStepZ());
        for (Entity entity : level.getEntities((Entity) null, frontCell,
                candidate -> !candidate.isSpectator() && !riderIds.contains(candidate.getUUID()))) {
            entity.move(MoverType.PISTON, finalOffset);
            entity.resetFallDistance();
            entity.hurtMarked = true;
        }
    }

    /**
     * Read once when an animation starts and kept in ArmAnimation.pushLimit, so a changed setting
     * affects only later animations.
     */
    private static int configuredPushLimit(ServerLevel level, BlockPos pistonPos) {
        int capacity = PistonCapacityData.get(level).getLimit(pistonPos);
        return PistonPushLimitData.get(level).getLimit(pistonPos, capacity);
    }

    /**
     * Replaces any animation of this piston with a new extension that starts with no visible
     * cells. With rider mode on, riders come from the first path cell if it holds a payload and
     * then follow payload nodes one cell ahead of the head; otherwise they come from the base and
     * follow the head. The path has at least one cell here, because resolveRoute returns length
     * cells and extend is only reached with a length of 1 or more.
     */
    private static void startExtensionAnimation(ServerLevel level, BlockPos pistonPos,
                                                BlockState pistonState, RoutePath route) {
        List<ArmAnimation> animations = ACTIVE_ARM_ANIMATIONS
                .computeIfAbsent(level, ignored -> new ArrayList<>());
        animations.removeIf(animation -> animation.pistonPos.equals(pistonPos));
        Direction initialDirection = pistonState.getValue(PistonBaseBlock.FACING);
        boolean ridersOnPayload = hasPayloadAt(level, route.path().getFirst(), initialDirection);
        BlockPos riderAnchor = ridersOnPayload ? route.path().getFirst() : pistonPos;
        List<RiderSnapshot> riders = PistonModeData.get(level).isRiderEnabled(pistonPos)
                ? collectRiders(level, riderAnchor) : List.of();
        List<Vec3> riderNodes = ridersOnPayload
                ? payloadRouteNodes(route, route.headPos().relative(route.finalDirection()), false)
                : headRouteNodes(pistonPos, route, false);
        ArmAnimation animation = new ArmAnimation(
                pistonPos.immutable(), pistonState, route, true, 0,
                configuredPushLimit(level, pistonPos), riders, riderNodes, ridersOnPayload);
        // The display starts invisible and gets a head state when the first step begins.
        spawnHiddenHeadDisplay(level, animation, pistonPos);
        animations.add(animation);
    }

    /**
     * Starts a retraction with every path cell counted as visible and the rider nodes in reverse
     * order. The hidden display sits at the head, and clients see the full length as visible until
     * finishRetraction sends it as hidden.
     */
    private static void startRetractionAnimation(ServerLevel level, BlockPos pistonPos,
                                                 BlockState pistonState, RoutePath route,
                                                 List<RiderSnapshot> riders,
                                                 boolean ridersOnPayload) {
        List<ArmAnimation> animations = ACTIVE_ARM_ANIMATIONS
                .computeIfAbsent(level, ignored -> new ArrayList<>());
        animations.removeIf(animation -> animation.pistonPos.equals(pistonPos));
        List<Vec3> riderNodes = ridersOnPayload
                ? payloadRouteNodes(route, route.headPos().relative(route.finalDirection()), true)
                : headRouteNodes(pistonPos, route, true);
        ArmAnimation animation = new ArmAnimation(
                pistonPos.immutable(), pistonState, route, false, route.path().size(),
                configuredPushLimit(level, pistonPos), riders, riderNodes, ridersOnPayload);
        spawnHiddenHeadDisplay(level, animation, route.headPos());
        animations.add(animation);
        broadcastRenderState(level, pistonPos, route.path().size(), true);
    }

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
     * Advances each arm animation. An animation alternates between trying to start a step, which
     * may have to wait for clearance, and a step in progress that lasts ARM_STEP_TICKS ticks while
     * the display slides. A finished step falls through to the power check and the next attempt in
     * the same tick, so unblocked steps follow back to back.
     */
    private static void tickArmAnimations(ServerLevel level) {
        List<ArmAnimation> animations = ACTIVE_ARM_ANIMATIONS.get(level);
        if (animations == null || animations.isEmpty()) {
            return;
        }

        List<ArmAnimation> finished = new ArrayList<>();
        for (ArmAnimation animation : List.copyOf(animations)) {
            if (!animations.contains(animation)) {
                continue;
            }

            // A piston removed mid-animation ends its animation and its display without touching
            // the arm cells.
            BlockState currentPistonState = level.getBlockState(animation.pistonPos);
            if (!EmberAdjustablePistons.isAdjustablePiston(currentPistonState)) {
                discardHeadDisplay(animation);
                finished.add(animation);
                continue;
            }

            if (animation.stepInProgress) {
                animation.ticks++;
                if (animation.visualHead != null && !animation.visualHead.isRemoved()) {
                    double progress = Math.min(1.0, animation.ticks / (double) ARM_STEP_TICKS);
                    VirtualAssemblyMotion motion = animation.visualMotion;
                    animation.visualHead.setPos(headDisplayPosition(animation, progress));
                    animation.visualHead.setVisualRotation(motion == null
                            ? new Quaternionf() : motion.rotation(progress));
                    // Head stage while moving. Extending uses ceil(progress times 3), giving 1, 2,
                    // 3, 3 for progress 0.25 to 1.0. Retracting uses 3 minus floor(progress times
                    // 2), giving 3, 2, 2, 1. Both are clamped to 1..3.
                    int headStage = animation.extending
                            ? Math.min(3, Math.max(1, (int) Math.ceil(progress * 3.0)))
                            : Math.min(3, Math.max(1, 3 - (int) Math.floor(progress * 2.0)));
                    BlockState visualState = animation.visualHead.blockState();
                    if (visualState.is(EmberAdjustablePistons.LONG_PISTON_HEAD)) {
                        animation.visualHead.setBlockState(visualState.setValue(
                                LongPistonHeadBlock.STAGE, headStage));
                    }
                }
                if (animation.ticks < ARM_STEP_TICKS) {
                    continue;
                }
                animation.ticks = 0;
                animation.stepInProgress = false;
                // At the end of an extension step, the head block is placed in the cell just
                // entered and the visible count grows. Reaching the last cell finishes the
                // animation and marks the arm verified; otherwise the display is blanked and kept
                // for the next step.
                if (animation.extending) {
                    placeAnimatedHead(level, animation.pistonPos, animation.pistonState,
                            animation.route, animation.visibleCount);
                    animation.visibleCount++;
                    if (animation.visibleCount >= animation.route.path().size()) {
                        discardHeadDisplay(animation);
                        markExtensionVerified(level, animation.pistonPos);
                        finished.add(animation);
                        continue;
                    }
                    hideHeadDisplay(animation);
                } else {
                    // At the end of a retraction step, the count shrinks and the head block is
                    // placed in the new last cell; at zero the retraction is finished instead.
                    animation.visibleCount--;
                    if (animation.visibleCount <= 0) {
                        discardHeadDisplay(animation);
                        finishRetraction(level, animation);
                        finished.add(animation);
                        continue;
                    }
                    placeAnimatedHead(level, animation.pistonPos, animation.pistonState,
                            animation.route, animation.visibleCount - 1);
                    hideHeadDisplay(animation);
                }
            }

            // Reached only between steps, since an unfinished step continues above. An extension
            // that lost power reverses: with no cells yet it is cancelled and removed, otherwise
            // it carries on as a retraction from the next tick.
            if (animation.extending
                    && !hasEchoPower(level, animation.pistonPos,
                    level.getBlockState(animation.pistonPos))) {
                if (reverseExtensionNow(level, animation)) {
                    discardHeadDisplay(animation);
                    finished.add(animation);
                }
                continue;
            }

            // A blocked animation retries every ARM_STEP_TICKS ticks; otherwise the next step
            // starts on the first pass.
            int retryDelay = animation.waitingForClearance ? ARM_STEP_TICKS : 1;
            if (++animation.ticks < retryDelay) {
                continue;
            }
            animation.ticks = 0;

            if (animation.extending) {
                if (!advanceExtensionStep(level, animation)) {
                    animation.waitingForClearance = true;
                    continue;
                }
                animation.waitingForClearance = false;
                beginHeadDisplay(level, animation);
            } else {
                // The current head cell is cleared before the display leaves it, and if another
                // piston still owns that cell the animation waits. A sticky pull runs next, and
                // pullHandled records that a pull succeeded, so finishRetraction skips its own
                // straight pull.
                int oldHeadIndex = animation.visibleCount - 1;
                if (oldHeadIndex < 0) {
                    finishRetraction(level, animation);
                    finished.add(animation);
                    continue;
                }
                BlockPos oldHeadPos = animation.route.path().get(oldHeadIndex);
                BlockState oldHeadState = level.getBlockState(oldHeadPos);
                if (EmberAdjustablePistons.isInternalArm(oldHeadState)
                        && !clearArmCell(level, animation.pistonPos, oldHeadPos, oldHeadState)) {
                    animation.waitingForClearance = true;
                    continue;
                }
                animation.waitingForClearance = false;
                if (pullRetractionStep(level, animation, oldHeadIndex)) {
                    animation.pullHandled = true;
                }
                beginHeadDisplay(level, animation);
            }
        }
        // The level entry is removed when it is empty, so later lookups return null at once.
        animations.removeAll(finished);
        if (animations.isEmpty()) {
            ACTIVE_ARM_ANIMATIONS.remove(level);
        }
    }

    /**
     * The display holds air, so it shows nothing until beginHeadDisplay gives it a head state. If
     * spawning fails, visualHead stays null and beginHeadDisplay spawns one later.
     */
    private static void spawnHiddenHeadDisplay(ServerLevel level, ArmAnimation animation,
                                               BlockPos pos) {
        var display = new MovingPistonBlockEntity(EmberAdjustablePistons.MOVING_PISTON_BLOCK, level);
        display.setBlockState(Blocks.AIR.defaultBlockState());
        display.setPos(Vec3.atLowerCornerOf(pos));
        if (level.addFreshEntity(display)) {
            animation.visualHead = display;
        }
    }

    /**
     * Prepares one four-tick step of the head display and the matching rider motion. Extending
     * moves the head from the tip into the next path cell and turns the old head cell into a body
     * part. Retracting moves the head from the current head cell back toward the base. A step that
     * turns becomes a quarter rotation about a pivot instead of a plain slide.
     */
    private static void beginHeadDisplay(ServerLevel level, ArmAnimation animation) {
        int index = animation.visibleCount;
        Direction fallback = animation.pistonState.getValue(PistonBaseBlock.FACING);
        BlockPos from;
        BlockPos to;
        if (animation.extending) {
            from = index == 0 ? animation.pistonPos : animation.route.path().get(index - 1);
            to = animation.route.path().get(index);
            if (index > 0) {
                placeBodyPart(level, animation.pistonPos, animation.pistonState, animation.route, index - 1);
            }
        } else {
            from = animation.route.path().get(index - 1);
            to = index > 1 ? animation.route.path().get(index - 2) : animation.pistonPos;
        }

        Direction movement = directionBetween(from, to, fallback);
        Direction headFacing;
        VirtualAssemblyMotion visualMotion;
        if (animation.extending) {
            Direction nextDirection = index + 1 < animation.route.path().size()
                    ? directionBetween(to, animation.route.path().get(index + 1), movement) : movement;
            headFacing = movement;
            // Where the route turns at the cell being entered, the head swings around that cell.
            // The source lies one cell back along movement from the pivot; the quarter turn takes
            // it to one cell back along the next direction, and the translation then brings it
            // onto the pivot by progress 1. Example: moving east into a cell where the route turns
            // south, the head sweeps from the west neighbor round the north side onto the cell.
            visualMotion = nextDirection == movement
                    ? VirtualAssemblyMotion.straight(from, to)
                    : VirtualAssemblyMotion.turn(from, to, to, movement, nextDirection,
                    new Vec3(nextDirection.getStepX(), nextDirection.getStepY(), nextDirection.getStepZ()));
        } else {
            // Facings are taken as they were on the way out: forwardIncoming is the direction into
            // the head cell, and forwardOutgoing is the direction leaving it, which the head
            // faced. When they differ, the pivot is the head cell itself. The position is then a
            // straight slide toward the base, while the rotation turns the display from the
            // outgoing facing back to the incoming one.
            int sourceIndex = index - 1;
            Direction forwardIncoming = movement.getOpposite();
            Direction forwardOutgoing = sourceIndex + 1 < animation.route.path().size()
                    ? directionBetween(from, animation.route.path().get(sourceIndex + 1), forwardIncoming)
                    : animation.route.finalDirection();
            headFacing = forwardOutgoing;
            visualMotion = forwardOutgoing == forwardIncoming
                    ? VirtualAssemblyMotion.straight(from, to)
                    : VirtualAssemblyMotion.turn(from, to, from, forwardOutgoing, forwardIncoming,
                    new Vec3(movement.getStepX(), movement.getStepY(), movement.getStepZ()));
        }

        // Starts at stage 1 when extending and stage 3 when retracting, which match the first
        // frames of the stage formulas in tickArmAnimations.
        BlockState visualState = EmberAdjustablePistons.LONG_PISTON_HEAD.defaultBlockState()
                .setValue(LongPistonHeadBlock.FACING, headFacing)
                .setValue(LongPistonHeadBlock.STAGE, animation.extending ? 1 : 3);
        // The hidden display from the previous step is reused while it still exists.
        boolean newlySpawned = animation.visualHead == null || animation.visualHead.isRemoved();
        if (newlySpawned) {
            var display = new MovingPistonBlockEntity(EmberAdjustablePistons.MOVING_PISTON_BLOCK, level);
            display.setBlockState(visualState);
            display.setPos(Vec3.atLowerCornerOf(from));
            if (level.addFreshEntity(display)) {
                animation.visualHead = display;
            }
        } else {
            animation.visualHead.setBlockState(visualState);
        }
        animation.visualStart = Vec3.atLowerCornerOf(from);
        animation.visualTarget = Vec3.atLowerCornerOf(to);
        animation.visualMotion = visualMotion;
        animation.visualFacing = headFacing;
        if (animation.visualHead != null) {
            // Rotation left over from a turning step is cleared before the display is placed at
            // progress 0.
            animation.visualHead.setVisualRotation(new Quaternionf());
            animation.visualHead.setPos(headDisplayPosition(animation, 0.0));
        }
        // Riders get the same motion over the same four ticks, since a rider move advances 0.25
        // per tick.
        scheduleRideStep(level, animation);
        animation.stepInProgress = true;
        animation.ticks = 0;
    }

    /**
     * Position of the head display at a given progress, pulled back 1/64 block opposite its
     * facing; during a turning motion that offset turns too. Example: a head facing east whose
     * motion gives x 10 is shown at x 9.984375.
     */
    private static Vec3 headDisplayPosition(ArmAnimation animation, double progress) {
        VirtualAssemblyMotion motion = animation.visualMotion;
        Vec3 position = motion == null
                ? animation.visualStart.lerp(animation.visualTarget, progress)
                : motion.position(progress);
        if (animation.visualFacing == null) {
            return position;
        }
        Vec3 clearance = new Vec3(animation.visualFacing.getStepX(),
                animation.visualFacing.getStepY(), animation.visualFacing.getStepZ())
                .scale(-1.0 / 64.0);
        return position.add(motion == null ? clearance : motion.transformedDirection(clearance, progress));
    }

    /**
     * Picks the rider node pair for this step. The step index counts from the start of the
     * movement, so extending uses the visible count and retracting uses the path size minus it; a
     * step with no node pair is skipped. Example: retracting a three-cell path with all three
     * cells visible gives step 0, nodes 0 to 1 of the reversed list. Riding the head reuses the
     * head motion directly. Riding the payload keeps the motion's pivot, axis and translation but
     * moves its end points to the payload nodes.
     */
    private static void scheduleRideStep(ServerLevel level, ArmAnimation animation) {
        if (animation.riders.isEmpty() || animation.riderNodes.size() < 2) {
            return;
        }
        int stepIndex = animation.extending
                ? animation.visibleCount
                : animation.route.path().size() - animation.visibleCount;
        if (stepIndex < 0 || stepIndex + 1 >= animation.riderNodes.size()) {
            return;
        }
        VirtualAssemblyMotion riderMotion = animation.visualMotion;
        if (riderMotion == null) {
            return;
        }
        if (animation.ridersOnPayload) {
            riderMotion = riderMotion.retarget(animation.riderNodes.get(stepIndex),
                    animation.riderNodes.get(stepIndex + 1));
        }
        scheduleRide(level, riderMotion, animation.riders);
    }

    /**
     * The entity is kept for reuse by the next step; only its block state is blanked.
     */
    private static void hideHeadDisplay(ArmAnimation animation) {
        if (animation.visualHead != null && !animation.visualHead.isRemoved()) {
            animation.visualHead.setBlockState(Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Both fields are cleared, so the next beginHeadDisplay spawns a fresh display.
     */
    private static void discardHeadDisplay(ArmAnimation animation) {
        if (animation.visualHead != null && !animation.visualHead.isRemoved()) {
            animation.visualHead.discard();
        }
        animation.visualHead = null;
        animation.visualMotion = null;
    }

    /**
     * Reverses an extension that lost power. With no visible cell, the extension is undone
     * outright, and true tells the caller to drop the animation. Otherwise the route is cut to the
     * cells reached and the animation flips to retracting with the same visible count. Riders and
     * nodes are gathered again from the new head, and the shortened route replaces the saved one;
     * false keeps the animation running.
     */
    private static boolean reverseExtensionNow(ServerLevel level, ArmAnimation animation) {
        Direction baseDirection = animation.pistonState.getValue(PistonBaseBlock.FACING);
        if (animation.visibleCount <= 0) {
            BlockState baseState = level.getBlockState(animation.pistonPos);
            if (EmberAdjustablePistons.isAdjustablePiston(baseState)) {
                setPistonBaseState(level, animation.pistonPos,
                        baseState.setValue(PistonBaseBlock.EXTENDED, false));
            }
            PistonRouteData routeData = PistonRouteData.get(level);
            restoreMarkers(level, routeData.getMarkerBlueprint(animation.pistonPos));
            routeData.clearRoute(animation.pistonPos);
            broadcastRenderState(level, animation.pistonPos, 0, false);
            return true;
        }

        RoutePath reached = routeFromReached(
                animation.route.path().subList(0, animation.visibleCount),
                animation.route.markers(), baseDirection);
        animation.route = reached;
        animation.extending = false;
        animation.ticks = 0;
        BlockPos frontPos = reached.headPos().relative(reached.finalDirection());
        boolean ridersOnPayload = hasPayloadAt(level, frontPos, reached.finalDirection());
        BlockPos riderAnchor = ridersOnPayload ? frontPos : reached.headPos();
        animation.riders = new ArrayList<>(PistonModeData.get(level).isRiderEnabled(animation.pistonPos)
                ? collectRiders(level, riderAnchor) : List.of());
        animation.riderNodes = ridersOnPayload
                ? payloadRouteNodes(reached, frontPos, true)
                : headRouteNodes(animation.pistonPos, reached, true);
        animation.ridersOnPayload = ridersOnPayload;
        animation.waitingForClearance = false;
        PistonRouteData.get(level).saveRoute(animation.pistonPos, reached.path(), reached.markers());
        level.playSound(null, animation.pistonPos, SoundEvents.PISTON_CONTRACT,
                SoundSource.BLOCKS, 0.5F, 0.6F);
        broadcastRenderState(level, animation.pistonPos, reached.path().size(), true);
        return false;
    }

    /**
     * Prepares the cell for the next extension step inside one transaction and returns whether the
     * head may move. incomingDirection is how the arm arrived at the tip, movementDirection is how
     * it leaves the tip, and outgoingDirection is how it will leave the cell being entered. On
     * failure everything is rolled back and the animation waits.
     */
    private static boolean advanceExtensionStep(ServerLevel level, ArmAnimation animation) {
        int index = animation.visibleCount;
        if (index < 0 || index >= animation.route.path().size()) {
            return false;
        }

        Direction baseDirection = animation.pistonState.getValue(PistonBaseBlock.FACING);
        BlockPos currentTip = index == 0 ? animation.pistonPos : animation.route.path().get(index - 1);
        BlockPos next = animation.route.path().get(index);
        Direction movementDirection = directionBetween(currentTip, next, baseDirection);
        Direction incomingDirection = index == 0
                ? baseDirection
                : directionBetween(index == 1 ? animation.pistonPos
                : animation.route.path().get(index - 2), currentTip, baseDirection);

        BlockTransaction transaction = new BlockTransaction(level);
        Direction outgoingDirection = index + 1 < animation.route.path().size()
                ? directionBetween(next, animation.route.path().get(index + 1), movementDirection)
                : movementDirection;
        BlockState leadingState = level.getBlockState(next);
        // When the route bends at the cell being entered and that cell holds a block, that block
        // is carried round the coming bend. Otherwise, if the tip itself is a bend, the blocks
        // ahead of the tip are first carried round it, and then pushAtTip clears the entered cell.
        boolean leadingPayloadTurns = outgoingDirection != movementDirection
                && !isRouteReplaceable(leadingState, movementDirection);
        boolean moved;
        if (leadingPayloadTurns) {
            moved = turnLeadingPayloadAroundCorner(level, animation.pistonPos, next,
                    incomingDirection, outgoingDirection, animation.pushLimit, transaction);
        } else {
            // With a straight tip no turn is needed, so moved starts out true.
            moved = incomingDirection == movementDirection
                    || turnPayloadAroundCorner(level, animation.pistonPos, currentTip,
                    incomingDirection, movementDirection, animation.pushLimit, transaction);
            if (moved) {
                moved = pushAtTip(level, animation.pistonPos, currentTip, movementDirection,
                        animation.pushLimit, transaction);
            }
        }
        if (moved) {
            transaction.commit();
            return true;
        }
        transaction.rollback();
        notifyBlocked(level, animation.pistonPos,
                "The piston is waiting for the obstruction to move, then it will continue.");
        return false;
    }

    /**
     * Resolves the structure starting at the corner cell, as a vanilla piston one cell behind the
     * corner and facing outgoing would push it. It then rotates that structure about the corner
     * from the incoming to the outgoing direction and shifts it one cell outgoing. An empty
     * structure needs no move.
     */
    private static boolean turnLeadingPayloadAroundCorner(ServerLevel level, BlockPos ownerPistonPos,
                                                          BlockPos cornerPos, Direction incomingDirection,
                                                          Direction outgoingDirection, int pushLimit,
                                                          BlockTransaction transaction) {
        BlockPos fakePistonPos = cornerPos.relative(outgoingDirection.getOpposite());
        PistonStructureResolver resolver =
                new PistonStructureResolver(level, fakePistonPos, outgoingDirection, true);
        if (!EchoPushLimitContext.resolveWithLimit(pushLimit, resolver::resolve)) {
            return false;
        }
        List<BlockPos> sources = new ArrayList<>(resolver.getToPush());
        List<BlockPos> toDestroy = new ArrayList<>(resolver.getToDestroy());
        if (!prepareSelectedPayload(level, outgoingDirection, pushLimit, sources, toDestroy)) {
            return false;
        }
        if (sources.isEmpty()) {
            return true;
        }

        return movePayloadAroundCorner(level, ownerPistonPos, cornerPos, incomingDirection,
                outgoingDirection, outgoingDirection, sources, toDestroy, transaction);
    }

    /**
     * Used by a sticky retraction at a corner. Resolves the structure just past the corner along
     * outgoingDirection, rotates it from outgoing to incoming about the corner, and shifts it one
     * cell back against incoming. Example: a block one cell past the corner along outgoing rotates
     * to one cell along incoming, and the shift lands it in the corner cell the head has just
     * left.
     */
    private static boolean turnAndPullPayloadAroundCorner(ServerLevel level, BlockPos ownerPistonPos,
                                                          BlockPos cornerPos, Direction outgoingDirection,
                                                          Direction incomingDirection, int pushLimit,
                                                          BlockTransaction transaction) {
        PistonStructureResolver resolver =
                new PistonStructureResolver(level, cornerPos, outgoingDirection, true);
        if (!EchoPushLimitContext.resolveWithLimit(pushLimit, resolver::resolve)) {
            return false;
        }
        List<BlockPos> sources = new ArrayList<>(resolver.getToPush());
        List<BlockPos> toDestroy = new ArrayList<>(resolver.getToDestroy());
        if (!prepareSelectedPayload(level, outgoingDirection, pushLimit, sources, toDestroy)) {
            return false;
        }
        if (sources.isEmpty()) {
            return true;
        }

        return movePayloadAroundCorner(level, ownerPistonPos, cornerPos, outgoingDirection,
                incomingDirection, incomingDirection.getOpposite(), sources, toDestroy, transaction);
    }

    /**
     * Carries the block group ahead of the tip around the corner at the tip. Each block is rotated
     * 90 degrees about the corner cell and then shifted one block outgoing, so it stays ahead of
     * the head that moves into the cell past the corner.
     */
    private static boolean turnPayloadAroundCorner(ServerLevel level, BlockPos ownerPistonPos,
                                                   BlockPos cornerPos, Direction incomingDirection,
                                                   Direction outgoingDirection, int pushLimit,
                                                   BlockTransaction transaction) {
        // The structure starts one cell past the tip along incoming. Example: a block at tip plus
        // incoming rotates to tip plus outgoing, and the shift moves it to tip plus two outgoing,
        // one cell beyond the cell the head enters.
        PistonStructureResolver resolver =
                new PistonStructureResolver(level, cornerPos, incomingDirection, true);
        if (!EchoPushLimitContext.resolveWithLimit(pushLimit, resolver::resolve)) {
            return false;
        }
        List<BlockPos> sources = new ArrayList<>(resolver.getToPush());
        List<BlockPos> toDestroy = new ArrayList<>(resolver.getToDestroy());
        if (!prepareSelectedPayload(level, incomingDirection, pushLimit, sources, toDestroy)) {
            return false;
        }
        if (sources.isEmpty()) {
            return true;
        }

        return movePayloadAroundCorner(level, ownerPistonPos, cornerPos, incomingDirection,
                outgoingDirection, outgoingDirection, sources, toDestroy, transaction);
    }

    /**
     * Moves a resolved block group around a corner cell: each block is rotated 90 degrees about the
     * corner from fromDirection to toDirection and then shifted one block along shiftDirection.
     * Carried entities get the same rotation and shift.
     */
    private static boolean movePayloadAroundCorner(ServerLevel level, BlockPos ownerPistonPos,
                                                   BlockPos cornerPos, Direction fromDirection,
                                                   Direction toDirection, Direction shiftDirection,
                                                   List<BlockPos> sources, List<BlockPos> toDestroy,
                                                   BlockTransaction transaction) {
        Set<Long> sourceKeys = new HashSet<>();
        Map<Long, BlockSnapshot> movedStates = new LinkedHashMap<>();
        Map<Long, Long> rotatedPositions = new LinkedHashMap<>();
        Vec3 translation = new Vec3(shiftDirection.getStepX(), shiftDirection.getStepY(), shiftDirection.getStepZ());
        for (BlockPos source : sources) {
            sourceKeys.add(source.asLong());
            movedStates.put(source.asLong(), captureBlock(level, source));
            // All targets are computed from current positions before anything changes.
            BlockPos target = rotateAroundCorner(source, cornerPos, fromDirection, toDirection)
                    .relative(shiftDirection);
            rotatedPositions.put(source.asLong(), target.asLong());
        }
        // A target may be a cell the group itself vacates; every other target must be replaceable
        // now.
        for (long targetKey : rotatedPositions.values()) {
            BlockState targetState = level.getBlockState(BlockPos.of(targetKey));
            if (!sourceKeys.contains(targetKey)
                    && !isRouteReplaceable(targetState, shiftDirection)) {
                return false;
            }
        }
        // Checks the whole swept path of the turn, not only the end cells, against block moves
        // still animating.
        if (hasActiveTurningPayloadCollision(level, sources, rotatedPositions, cornerPos,
                fromDirection, toDirection, translation)) {
            return false;
        }

        // Entities are gathered while the blocks still stand.
        Map<UUID, Entity> carriedEntities = collectEntitiesForMovedBlocks(level, sources,
                PistonModeData.get(level).isRiderEnabled(ownerPistonPos));
        for (BlockPos destroyPos : toDestroy) {
            transaction.set(destroyPos, Blocks.AIR.defaultBlockState());
        }
        for (BlockPos source : sources) {
            transaction.set(source, Blocks.AIR.defaultBlockState());
        }
        for (BlockPos source : sources) {
            BlockPos target = BlockPos.of(rotatedPositions.get(source.asLong()));
            BlockSnapshot snapshot = movedStates.get(source.asLong());
            // Each queued move carries its rotated block state and a turning motion for the
            // display.
            transaction.queueSnapshotMove(source, target, snapshot,
                    rotatePayloadState(snapshot.state(), fromDirection, toDirection),
                    cornerPos, fromDirection, toDirection, translation);
        }
        for (Entity entity : carriedEntities.values()) {
            // Entities turn about the center of the corner cell, so they keep their place relative
            // to the blocks; the difference from their current position is what gets queued.
            Vec3 target = rotateAroundCorner(entity.position(), cornerPos, fromDirection, toDirection)
                    .add(translation);
            transaction.moveEntity(entity, target.subtract(entity.position()));
        }
        // Bonds and rider anchors follow the rotated positions when the transaction commits.
        transaction.transformBonds(rotatedPositions);
        return true;
    }

    /**
     * Quarter turn of an integer offset about the pivot, using Rodrigues' formula at 90 degrees:
     * with axis a equal to incoming cross outgoing, v becomes a cross v plus a times (a dot v).
     * Example: incoming east and outgoing south give a = (0,-1,0), and an offset of one east
     * becomes one south. The two directions must be perpendicular; for directions on one axis, a
     * is zero and every offset collapses onto the pivot.
     */
    private static BlockPos rotateAroundCorner(BlockPos source, BlockPos pivot,
                                               Direction incoming, Direction outgoing) {
        int x = source.getX() - pivot.getX();
        int y = source.getY() - pivot.getY();
        int z = source.getZ() - pivot.getZ();
        int ax = incoming.getStepY() * outgoing.getStepZ() - incoming.getStepZ() * outgoing.getStepY();
        int ay = incoming.getStepZ() * outgoing.getStepX() - incoming.getStepX() * outgoing.getStepZ();
        int az = incoming.getStepX() * outgoing.getStepY() - incoming.getStepY() * outgoing.getStepX();
        int dot = ax * x + ay * y + az * z;
        int rotatedX = ay * z - az * y + ax * dot;
        int rotatedY = az * x - ax * z + ay * dot;
        int rotatedZ = ax * y - ay * x + az * dot;
        return pivot.offset(rotatedX, rotatedY, rotatedZ);
    }

    /**
     * Same rotation for a point, with the pivot at the center of the corner cell instead of its
     * lower corner.
     */
    private static Vec3 rotateAroundCorner(Vec3 source, BlockPos pivot,
                                           Direction incoming, Direction outgoing) {
        double pivotX = pivot.getX() + 0.5;
        double pivotY = pivot.getY() + 0.5;
        double pivotZ = pivot.getZ() + 0.5;
        double x = source.x - pivotX;
        double y = source.y - pivotY;
        double z = source.z - pivotZ;
        int ax = incoming.getStepY() * outgoing.getStepZ() - incoming.getStepZ() * outgoing.getStepY();
        int ay = incoming.getStepZ() * outgoing.getStepX() - incoming.getStepX() * outgoing.getStepZ();
        int az = incoming.getStepX() * outgoing.getStepY() - incoming.getStepY() * outgoing.getStepX();
        double dot = ax * x + ay * y + az * z;
        return new Vec3(
                pivotX + ay * z - az * y + ax * dot,
                pivotY + az * x - ax * z + ay * dot,
                pivotZ + ax * y - ay * x + az * dot);
    }

    /**
     * Turns a block state the same way its block is turned. A turn in the horizontal plane uses
     * the vanilla rotation, clockwise when outgoing is incoming turned clockwise seen from above,
     * as east to south is. A turn that involves up or down rotates FACING, HORIZONTAL_FACING and
     * AXIS one by one, and a horizontal facing that would end up pointing up or down is left as it
     * was. Example: AXIS X on a turn from east to up becomes AXIS Y.
     */
    private static BlockState rotatePayloadState(BlockState state, Direction incoming, Direction outgoing) {
        if (incoming.getAxis().isHorizontal() && outgoing.getAxis().isHorizontal()) {
            Rotation rotation = incoming.getClockWise() == outgoing
                    ? Rotation.CLOCKWISE_90
                    : Rotation.COUNTERCLOCKWISE_90;
            return state.rotate(rotation);
        }
        if (state.hasProperty(BlockStateProperties.FACING)) {
            state = state.trySetValue(BlockStateProperties.FACING,
                    rotateDirection(state.getValue(BlockStateProperties.FACING), incoming, outgoing));
        }
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            Direction rotated = rotateDirection(state.getValue(BlockStateProperties.HORIZONTAL_FACING),
                    incoming, outgoing);
            if (rotated.getAxis().isHorizontal()) {
                state = state.trySetValue(BlockStateProperties.HORIZONTAL_FACING, rotated);
            }
        }
        if (state.hasProperty(BlockStateProperties.AXIS)) {
            Direction.Axis axis = state.getValue(BlockStateProperties.AXIS);
            Direction positive = switch (axis) {
                case X -> Direction.EAST;
                case Y -> Direction.UP;
                case Z -> Direction.SOUTH;
            };
            state = state.trySetValue(BlockStateProperties.AXIS,
                    rotateDirection(positive, incoming, outgoing).getAxis());
        }
        return state;
    }

    /**
     * Applies the same quarter turn to a direction's unit vector and matches the result to a
     * Direction; with no exact match the input is returned unchanged.
     */
    private static Direction rotateDirection(Direction value, Direction incoming, Direction outgoing) {
        int x = value.getStepX();
        int y = value.getStepY();
        int z = value.getStepZ();
        int ax = incoming.getStepY() * outgoing.getStepZ() - incoming.getStepZ() * outgoing.getStepY();
        int ay = incoming.getStepZ() * outgoing.getStepX() - incoming.getStepX() * outgoing.getStepZ();
        int az = incoming.getStepX() * outgoing.getStepY() - incoming.getStepY() * outgoing.getStepX();
        int dot = ax * x + ay * y + az * z;
        int rx = ay * z - az * y + ax * dot;
        int ry = az * x - ax * z + ay * dot;
        int rz = ax * y - ay * x + az * dot;
        for (Direction direction : Direction.values()) {
            if (direction.getStepX() == rx && direction.getStepY() == ry && direction.getStepZ() == rz) {
                return direction;
            }
        }
        return value;
    }

    /**
     * Pulls blocks one cell toward the base after the head leaves oldHeadIndex, for sticky pistons
     * only; the check reads the block now standing at the base. A head cell on a corner pulls the
     * block past it round the corner into that cell. On a straight stretch, the block one cell
     * beyond the old head must be movable toward the base, and a retracting vanilla resolver, with
     * its fake piston one cell behind the old head, pulls that structure in. Returns whether a
     * pull was applied.
     */
    private static boolean pullRetractionStep(ServerLevel level, ArmAnimation animation, int oldHeadIndex) {
        BlockState pistonState = level.getBlockState(animation.pistonPos);
        if (!pistonState.is(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON)) {
            return false;
        }

        List<BlockPos> path = animation.route.path();
        BlockPos oldHeadPos = path.get(oldHeadIndex);
        Direction baseDirection = animation.pistonState.getValue(PistonBaseBlock.FACING);
        Direction incomingDirection = directionBetween(
                oldHeadIndex == 0 ? animation.pistonPos : path.get(oldHeadIndex - 1),
                oldHeadPos, baseDirection);
        Direction outgoingDirection = oldHeadIndex + 1 < path.size()
                ? directionBetween(oldHeadPos, path.get(oldHeadIndex + 1), incomingDirection)
                : animation.route.finalDirection();
        BlockTransaction transaction = new BlockTransaction(level);
        if (incomingDirection != outgoingDirection) {
            if (!turnAndPullPayloadAroundCorner(level, animation.pistonPos, oldHeadPos,
                    outgoingDirection, incomingDirection, animation.pushLimit, transaction)) {
                transaction.rollback();
                return false;
            }
            transaction.commit();
            return true;
        }

        BlockPos source = oldHeadPos.relative(incomingDirection);
        BlockState sourceState = level.getBlockState(source);
        if (!isVanillaMovable(level, source, sourceState, incomingDirection.getOpposite())) {
            transaction.rollback();
            return false;
        }
        BlockPos fakePistonPos = oldHeadPos.relative(incomingDirection.getOpposite());
        if (!applyVanillaResolver(level, fakePistonPos, incomingDirection, false,
                animation.pushLimit,
                PistonModeData.get(level).isRiderEnabled(animation.pistonPos),
                transaction)) {
            transaction.rollback();
            return false;
        }
        transaction.commit();
        return true;
    }

    /**
     * Turns the path cell left by the previous head into a body part: a bend where the route
     * turns, a base connector in the first cell and a pole elsewhere. A cell claimed by another
     * piston is left alone, and any fluid in the cell is remembered before the part replaces it.
     * For the first cell, the incoming direction is the base's facing.
     */
    private static void placeBodyPart(ServerLevel level, BlockPos pistonPos, BlockState pistonState,
                                      RoutePath route, int index) {
        List<BlockPos> path = route.path();
        BlockPos pos = path.get(index);
        if (!claimArmCell(level, pistonPos, pos)) {
            return;
        }
        rememberDisplacedFluid(level, pos);
        Direction baseDirection = pistonState.getValue(PistonBaseBlock.FACING);
        Direction incoming = directionBetween(
                index == 0 ? pos.relative(baseDirection.getOpposite()) : path.get(index - 1),
                pos, baseDirection);
        Direction outgoing = index + 1 < path.size()
                ? directionBetween(pos, path.get(index + 1), incoming)
                : route.finalDirection();
        if (incoming != outgoing) {
            level.setBlock(pos, waterloggedArmState(level, pos,
                    EmberAdjustablePistons.LONG_PISTON_BEND.defaultBlockState()
                            .setValue(LongPistonBendBlock.ORIENTATION, BendOrientation.from(incoming, outgoing))), Block.UPDATE_ALL);
        } else if (index == 0) {
            placePole(level, pistonPos, pos, incoming, EmberAdjustablePistons.LONG_PISTON_BASE_CONNECTOR);
        } else {
            placePole(level, pistonPos, pos, incoming, EmberAdjustablePistons.LONG_PISTON_POLE);
        }
    }

    /**
     * The head faces the next path cell, or the route's final direction at the end, so a head
     * resting on a bend cell already faces along the turn.
     */
    private static void placeAnimatedHead(ServerLevel level, BlockPos pistonPos, BlockState pistonState,
                                          RoutePath route, int index) {
        List<BlockPos> path = route.path();
        BlockPos pos = path.get(index);
        Direction baseDirection = pistonState.getValue(PistonBaseBlock.FACING);
        Direction incoming = directionBetween(
                index == 0 ? pos.relative(baseDirection.getOpposite()) : path.get(index - 1),
                pos, baseDirection);
        Direction headDirection = index + 1 < path.size()
                ? directionBetween(pos, path.get(index + 1), incoming)
                : route.finalDirection();
        placeHead(level, pistonPos, pos, headDirection, true);
    }

    /**
     * Completes a retraction once no cell is visible; a piston that is gone is skipped. A sticky
     * piston on a straight route whose steps pulled nothing gets one straight pull now. The base
     * is then unset and markers are put back from the saved blueprint, or else from the route
     * itself. Finally the route is cleared and clients get the length with visible false.
     */
    private static void finishRetraction(ServerLevel level, ArmAnimation animation) {
        BlockState pistonState = level.getBlockState(animation.pistonPos);
        if (!EmberAdjustablePistons.isAdjustablePiston(pistonState)) {
            return;
        }
        RoutePath route = animation.route;
        boolean sticky = pistonState.is(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON);
        if (!animation.pullHandled && sticky
                && isStraightRoute(route, animation.pistonPos,
                pistonState.getValue(PistonBaseBlock.FACING))) {
            pullAlongStraightRoute(level, route, animation.pushLimit,
                    PistonModeData.get(level).isRiderEnabled(animation.pistonPos));
        }
        setPistonBaseState(level, animation.pistonPos,
                pistonState.setValue(PistonBaseBlock.EXTENDED, false));
        PistonRouteData routeData = PistonRouteData.get(level);
        List<BlockPos> persistentMarkers = routeData.getMarkerBlueprint(animation.pistonPos);
        restoreMarkers(level, persistentMarkers.isEmpty() ? route.markers() : persistentMarkers);
        routeData.clearRoute(animation.pistonPos);
        broadcastRenderState(level, animation.pistonPos, route.path().size(), false);
    }

    private static void placeExtension(ServerLevel level, BlockPos pistonPos,
                                       BlockState pistonState, RoutePath route) {
        List<BlockPos> path = route.path();
        Direction previous = pistonState.getValue(PistonBaseBlock.FACING);
        for (int i = 0; i < path.size(); i++) {
            BlockPos pos = path.get(i);
            if (!claimArmCell(level, pistonPos, pos)) {
                return;
            }
            rememberDisplacedFluid(level, pos);
            Direction incoming = directionBetween(
                    i == 0 ? pos.relative(previous.getOpposite()) : path.get(i - 1),
                    pos, previous);
            Direction outgoing = i + 1 < path.size()
                    ? directionBetween(pos, path.get(i + 1), incoming)
                    : route.finalDirection();
            if (i == path.size() - 1) {
                placeHead(level, pistonPos, pos, route.finalDirection(),
                        pistonState.is(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON));
            } else if (incoming != outgoing) {
                level.setBlock(pos, waterloggedArmState(level, pos,
                        EmberAdjustablePistons.LONG_PISTON_BEND.defaultBlockState()
                                .setValue(LongPistonBendBlock.ORIENTATION, BendOrientation.from(incoming, outgoing))), Block.UPDATE_ALL);
            } else if (i == 0) {
                placePole(level, pistonPos, pos, incoming, EmberAdjustablePistons.LONG_PISTON_BASE_CONNECTOR);
            } else {
                placePole(level, pistonPos, pos, incoming, EmberAdjustablePistons.LONG_PISTON_POLE);
            }
            previous = outgoing;
        }
    }

    /**
     * Keeps only a cell's original fluid. States without fluid are ignored, and so are arm parts,
     * which may themselves be waterlogged; the first record for a cell stays.
     */
    private static void rememberDisplacedFluid(ServerLevel level, BlockPos pos) {
        BlockState existing = level.getBlockState(pos);
        if (existing.getFluidState().isEmpty() || EmberAdjustablePistons.isInternalArm(existing)) {
            return;
        }
        DISPLACED_FLUIDS.computeIfAbsent(level, ignored -> new HashMap<>())
                .putIfAbsent(pos.asLong(), existing);
    }

    /**
     * Waterlogs an arm part only when still or flowing water is in the cell; lava does not count,
     * and states without the property are returned as they are.
     */
    private static BlockState waterloggedArmState(ServerLevel level, BlockPos pos, BlockState state) {
        if (!state.hasProperty(BlockStateProperties.WATERLOGGED)) {
            return state;
        }
        boolean containsWater = level.getFluidState(pos).getType() == Fluids.WATER
                || level.getFluidState(pos).getType() == Fluids.FLOWING_WATER;
        return state.setValue(BlockStateProperties.WATERLOGGED, containsWater);
    }

    /**
     * Claims again every cell of a saved path that still holds an arm part.
     */
    private static void claimSavedArmPath(ServerLevel level, BlockPos pistonPos,
                                          List<BlockPos> path) {
        for (BlockPos pos : path) {
            if (EmberAdjustablePistons.isInternalArm(level.getBlockState(pos))) {
                claimArmCell(level, pistonPos, pos);
            }
        }
    }

    /**
     * Gives a cell to a piston. A claim by another piston stands only while that piston still
     * exists, its saved path holds the cell and the cell still has an arm part; otherwise the
     * stale claim is dropped. With no claim in memory, an arm part on another piston's saved path
     * still refuses the claim, which covers claims missing from the memory map. Claiming a cell
     * the piston already owns succeeds.
     */
    private static boolean claimArmCell(ServerLevel level, BlockPos pistonPos, BlockPos pos) {
        Map<Long, Long> owners = ARM_CELL_OWNERS.computeIfAbsent(
                level, ignored -> new HashMap<>());
        long pistonKey = pistonPos.asLong();
        long cellKey = pos.asLong();
        Long currentOwner = owners.get(cellKey);
        if (currentOwner != null) {
            if (currentOwner == pistonKey) {
                return true;
            }
            BlockPos currentPiston = BlockPos.of(currentOwner);
            boolean ownerStillExists =
                    EmberAdjustablePistons.isAdjustablePiston(level.getBlockState(currentPiston));
            boolean ownerStillClaimsCell =
                    PistonRouteData.get(level).getPath(currentPiston).contains(pos);
            if (ownerStillExists && ownerStillClaimsCell
                    && EmberAdjustablePistons.isInternalArm(level.getBlockState(pos))) {
                return false;
            }
            owners.remove(cellKey);
        }
        if (EmberAdjustablePistons.isInternalArm(level.getBlockState(pos))
                && PistonRouteData.get(level).isPathCellOwnedByAnother(pistonPos, pos)) {
            return false;
        }
        owners.put(cellKey, pistonKey);
        return true;
    }

    /**
     * Releases a claim before an arm cell is cleared. It refuses while another piston exists whose
     * saved path holds the cell, or, when there is no claim in memory, while another piston's
     * saved route owns the cell. A stale claim by another piston is released, and the level entry
     * goes once no claim remains.
     */
    private static boolean releaseArmCell(ServerLevel level, BlockPos pistonPos, BlockPos pos) {
        Map<Long, Long> owners = ARM_CELL_OWNERS.get(level);
        long pistonKey = pistonPos.asLong();
        long cellKey = pos.asLong();
        Long currentOwner = owners == null ? null : owners.get(cellKey);
        if (currentOwner != null && currentOwner != pistonKey) {
            BlockPos currentPiston = BlockPos.of(currentOwner);
            boolean ownerStillExists =
                    EmberAdjustablePistons.isAdjustablePiston(level.getBlockState(currentPiston));
            boolean ownerStillClaimsCell =
                    PistonRouteData.get(level).getPath(currentPiston).contains(pos);
            if (ownerStillExists && ownerStillClaimsCell) {
                return false;
            }
        } else if (currentOwner == null
                && PistonRouteData.get(level).isPathCellOwnedByAnother(pistonPos, pos)) {
            return false;
        }
        if (owners != null) {
            owners.remove(cellKey);
            if (owners.isEmpty()) {
                ARM_CELL_OWNERS.remove(level);
            }
        }
        return true;
    }

    /**
     * Clears an arm cell only after its claim is released, and returns false, leaving the block,
     * when another piston still owns it. A remembered fluid comes back first; otherwise a
     * waterlogged part leaves a water source and anything else leaves air.
     */
    private static boolean clearArmCell(ServerLevel level, BlockPos pistonPos, BlockPos pos, BlockState state) {
        if (!releaseArmCell(level, pistonPos, pos)) {
            return false;
        }
        BlockState displaced = null;
        Map<Long, BlockState> displacedByPosition = DISPLACED_FLUIDS.get(level);
        if (displacedByPosition != null) {
            displaced = displacedByPosition.remove(pos.asLong());
            if (displacedByPosition.isEmpty()) {
                DISPLACED_FLUIDS.remove(level);
            }
        }
        if (displaced != null && !displaced.getFluidState().isEmpty()) {
            level.setBlock(pos, displaced, Block.UPDATE_ALL);
            return true;
        }
        boolean restoreWater = state.hasProperty(BlockStateProperties.WATERLOGGED)
                && state.getValue(BlockStateProperties.WATERLOGGED);
        level.setBlock(pos, restoreWater ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        return true;
    }

    private static void pullFluidRetractionStep(ServerLevel level, ArmAnimation animation,
                                                int oldHeadIndex) {
        List<BlockPos> path = animation.route.path();
        BlockPos target = path.get(oldHeadIndex);
        BlockPos source = oldHeadIndex + 1 < path.size()
                ? path.get(oldHeadIndex + 1)
                : target.relative(animation.route.finalDirection());
        BlockState fluid = level.getBlockState(source);
        if (!isFluidBlock(fluid)) {
            return;
        }
        BlockState targetState = level.getBlockState(target);
        if (!targetState.isAir() && !targetState.canBeReplaced() && !isFluidBlock(targetState)) {
            return;
        }
        level.setBlock(target, fluid, Block.UPDATE_ALL);
        level.setBlock(source, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Only plain water and lava blocks count here, not waterlogged blocks.
     */
    private static boolean isFluidBlock(BlockState state) {
        return state.is(Blocks.WATER) || state.is(Blocks.LAVA);
    }

    /**
     * The pole is written only over air, replaceable blocks, arm parts and markers; any other
     * block stays where it is.
     */
    private static void placePole(ServerLevel level, BlockPos pistonPos, BlockPos pos, Direction direction,
                                  LongPistonPoleBlock block) {
        if (!claimArmCell(level, pistonPos, pos)) {
            return;
        }
        rememberDisplacedFluid(level, pos);
        BlockState existing = level.getBlockState(pos);
        if (existing.isAir() || existing.canBeReplaced()
                || EmberAdjustablePistons.isInternalArm(existing)
                || existing.is(EmberAdjustablePistons.AIR_ROUTE_MARKER)) {
            level.setBlock(pos, waterloggedArmState(level, pos,
                    block.defaultBlockState().setValue(LongPistonPoleBlock.FACING, direction)), Block.UPDATE_ALL);
        }
    }

    /**
     * Works like placePole, and also writes over a head that already faces the same way.
     */
    private static void placeHead(ServerLevel level, BlockPos pistonPos, BlockPos pos, Direction direction,
                                  boolean sticky) {
        if (!claimArmCell(level, pistonPos, pos)) {
            return;
        }
        rememberDisplacedFluid(level, pos);
        BlockState existing = level.getBlockState(pos);
        if (existing.isAir() || existing.canBeReplaced()
                || EmberAdjustablePistons.isInternalArm(existing)
                || existing.is(EmberAdjustablePistons.AIR_ROUTE_MARKER)
                || isMatchingHead(existing, direction)) {
            level.setBlock(pos, waterloggedArmState(level, pos,
                    EmberAdjustablePistons.LONG_PISTON_HEAD.defaultBlockState()
                            .setValue(LongPistonHeadBlock.FACING, direction)), Block.UPDATE_ALL);
        }
    }

    private static void repairSavedExtension(ServerLevel level, BlockPos pistonPos, BlockState pistonState) {
        PistonRouteData routeData = PistonRouteData.get(level);
        List<BlockPos> path = routeData.getPath(pistonPos);
        if (!path.isEmpty()) {
            placeExtension(level, pistonPos, pistonState,
                    routeFromSaved(path, routeData.getMarkers(pistonPos),
                            pistonState.getValue(PistonBaseBlock.FACING)));
        }
    }

    /**
     * Called from tick once the piston block is gone. Arm parts and heads along the saved path are
     * cleared through clearArmCell. Markers come from the blueprint, or else from the saved route,
     * and when restoreMarkers is set they are put back only into cells that are now air. All saved
     * route data is then dropped.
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
            if (!EmberAdjustablePistons.isInternalArm(state)
                    && !state.is(EmberAdjustablePistons.LONG_PISTON_HEAD)) {
                continue;
            }
            clearArmCell(level, pistonPos, pos, state);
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
     * Clears a straight arm that has no saved route. It checks cells 1 to length ahead and touches
     * only arm parts and heads facing this way.
     */
    private static void clearStraightFallback(ServerLevel level, BlockPos pistonPos, Direction direction, int length) {
        for (int i = 1; i <= length; i++) {
            BlockPos pos = pistonPos.relative(direction, i);
            BlockState state = level.getBlockState(pos);
            if (EmberAdjustablePistons.isInternalArm(state) || isMatchingHead(state, direction)) {
                clearArmCell(level, pistonPos, pos, state);
            }
        }
    }

    /**
     * Rebuilds a route from saved cells. The final direction is that of the last step, or
     * initialDirection for a single cell. Example: cells (1,0,0) then (1,0,1) give SOUTH.
     */
    private static RoutePath routeFromSaved(List<BlockPos> path, List<BlockPos> markers, Direction initialDirection) {
        Direction finalDirection = initialDirection;
        if (path.size() >= 2) {
            finalDirection = directionBetween(path.get(path.size() - 2), path.getLast(), initialDirection);
        }
        return new RoutePath(List.copyOf(path), List.copyOf(markers), finalDirection);
    }

    /**
     * For adjacent cells the delta is one unit step, which gives that direction; the fallback is
     * used when no single axis dominates the delta.
     */
    private static Direction directionBetween(BlockPos from, BlockPos to, Direction fallback) {
        return Direction.getNearest(to.getX() - from.getX(), to.getY() - from.getY(),
                to.getZ() - from.getZ(), fallback);
    }

    private static boolean isMatchingHead(BlockState state, Direction direction) {
        return state.is(EmberAdjustablePistons.LONG_PISTON_HEAD)
                && state.getValue(LongPistonHeadBlock.FACING) == direction;
    }

    private static boolean isVanillaMovable(ServerLevel level, BlockPos pos, BlockState state, Direction movementDirection) {
        if (EmberAdjustablePistons.isAdjustablePiston(state)
                || EmberAdjustablePistons.isInternalArm(state)) {
            return false;
        }
        return EchoMovability.canMove(state);
    }

    private static void restoreMarkers(ServerLevel level, List<BlockPos> markers) {
        for (BlockPos marker : markers) {
            if (level.getBlockState(marker).isAir()) {
                level.setBlock(marker, EmberAdjustablePistons.AIR_ROUTE_MARKER.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * A cell holds payload when it contains anything the arm could not simply replace.
     */
    private static boolean hasPayloadAt(ServerLevel level, BlockPos pos, Direction movementDirection) {
        return !isRouteReplaceable(level.getBlockState(pos), movementDirection);
    }

    /**
     * Finds players and mobs within 0.75 of the platform, or of every block in its bond group.
     * Offsets are stored from the platform's lower corner, which is where riderPosition adds them
     * back onto the moving point.
     */
    private static List<RiderSnapshot> collectRiders(ServerLevel level, BlockPos platformPos) {
        PistonBondData bonds = PistonBondData.get(level);
        int groupId = bonds.groupAt(platformPos);
        List<BlockPos> riderSurfaces;
        if (groupId != 0) {
            riderSurfaces = bonds.positionsInGroup(groupId);
        } else {
            riderSurfaces = List.of(platformPos);
        }

        Vec3 origin = Vec3.atLowerCornerOf(platformPos);
        Map<UUID, Entity> attached = new LinkedHashMap<>();
        for (BlockPos surface : riderSurfaces) {
            AABB attachmentArea = new AABB(surface).inflate(0.75);
            for (Entity entity : level.getEntities((Entity) null, attachmentArea,
                    candidate -> candidate instanceof Player || candidate instanceof Mob)) {
                attached.putIfAbsent(entity.getUUID(), entity);
            }
        }

        List<RiderSnapshot> riders = new ArrayList<>();
        for (Entity entity : attached.values()) {
            riders.add(new RiderSnapshot(entity.getUUID(), entity.position().subtract(origin)));
        }
        return List.copyOf(riders);
    }

    /**
     * Node list for riders on the payload: the path cells followed by the cell beyond the head,
     * reversed for retraction. Example: path p0, p1 with front cell f gives p0, p1, f, and
     * extension step 0 carries riders from p0 to p1 while the head enters p0.
     */
    private static List<Vec3> payloadRouteNodes(RoutePath route, BlockPos frontPos, boolean reverse) {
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
     * Node list for riders on the head: the base followed by the path cells, reversed for
     * retraction.
     */
    private static List<Vec3> headRouteNodes(BlockPos pistonPos, RoutePath route, boolean reverse) {
        List<Vec3> nodes = new ArrayList<>(route.path().size() + 1);
        nodes.add(Vec3.atLowerCornerOf(pistonPos));
        for (BlockPos pos : route.path()) {
            nodes.add(Vec3.atLowerCornerOf(pos));
        }
        if (reverse) {
            Collections.reverse(nodes);
        }
        return List.copyOf(nodes);
    }

    /**
     * Riders move with one motion at a time. Any running move that shares a rider with the new
     * list is dropped whole, including its other riders, before the new move is added.
     */
    private static void scheduleRide(ServerLevel level, VirtualAssemblyMotion motion, List<RiderSnapshot> riders) {
        if (riders.isEmpty()) {
            return;
        }
        List<RiderMove> activeMoves = ACTIVE_RIDES.computeIfAbsent(level, ignored -> new ArrayList<>());
        Set<UUID> incomingRiders = new HashSet<>();
        for (RiderSnapshot rider : riders) {
            incomingRiders.add(rider.uuid());
        }
        activeMoves.removeIf(existing -> existing.riders.stream()
                .anyMatch(candidateRider -> incomingRiders.contains(candidateRider.uuid())));
        activeMoves.add(new RiderMove(motion, riders));
    }

    /**
     * True for entities listed as riders in any arm animation, even between steps, or in any
     * running ride, so block pushes do not move them a second time.
     */
    private static boolean isActiveRider(ServerLevel level, UUID entityId) {
        List<ArmAnimation> animations = ACTIVE_ARM_ANIMATIONS.get(level);
        if (animations != null) {
            for (ArmAnimation animation : animations) {
                for (RiderSnapshot rider : animation.riders) {
                    if (rider.uuid().equals(entityId)) {
                        return true;
                    }
                }
            }
        }
        List<RiderMove> moves = ACTIVE_RIDES.get(level);
        if (moves == null) {
            return false;
        }
        for (RiderMove move : moves) {
            for (RiderSnapshot rider : move.riders) {
                if (rider.uuid().equals(entityId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves an entity by setting its position directly. Vertical speed is zeroed and fall distance
     * reset, and hurtMarked has the motion sent to clients. Players also get the absolute position
     * in a RiderMotionPayload.
     */
    private static void moveRiderEntity(Entity entity, Vec3 movement) {
        Vec3 position = entity.position().add(movement);
        entity.setPos(position.x, position.y, position.z);
        Vec3 velocity = entity.getDeltaMovement();
        entity.setDeltaMovement(velocity.x, 0.0, velocity.z);
        entity.resetFallDistance();
        entity.hurtMarked = true;
        if (entity instanceof ServerPlayer player) {
            ServerPlayNetworking.send(player, new RiderMotionPayload(position.x, position.y, position.z));
        }
    }

    /**
     * Each move first follows its motion: progress advances 0.25 a tick, and each rider is placed
     * at the motion's point plus its turned offset. A rider is dropped when it is gone, turns
     * spectator, or rises faster than 0.18 a tick while the platform is not rising, which lets a
     * jump leave the ride. At progress 1 the move settles for two ticks, snapping riders to their
     * end points.
     */
    private static void tickRiders(ServerLevel level) {
        List<RiderMove> moves = ACTIVE_RIDES.get(level);
        if (moves == null || moves.isEmpty()) {
            return;
        }

        Iterator<RiderMove> iterator = moves.iterator();
        while (iterator.hasNext()) {
            RiderMove move = iterator.next();
            if (move.settleTargets != null) {
                Iterator<RiderSnapshot> settling = move.riders.iterator();
                while (settling.hasNext()) {
                    RiderSnapshot rider = settling.next();
                    Entity entity = level.getEntity(rider.uuid());
                    Vec3 target = move.settleTargets.get(rider.uuid());
                    if (entity == null || entity.isSpectator() || target == null) {
                        settling.remove();
                    } else {
                        moveRiderEntity(entity, target.subtract(entity.position()));
                    }
                }
                if (--move.settleTicks <= 0 || move.riders.isEmpty()) {
                    iterator.remove();
                }
                continue;
            }

            double previousProgress = move.progress;
            move.progress = Math.min(move.progress + RIDER_SPEED_BLOCKS_PER_TICK, 1.0);
            Iterator<RiderSnapshot> riderIterator = move.riders.iterator();
            while (riderIterator.hasNext()) {
                RiderSnapshot rider = riderIterator.next();
                Entity entity = level.getEntity(rider.uuid());
                if (entity == null || entity.isSpectator()) {
                    riderIterator.remove();
                    continue;
                }
                // Comparing the expected positions of consecutive ticks tells whether the platform
                // is lifting.
                Vec3 expectedPrevious = move.motion.riderPosition(rider.offset(), previousProgress);
                Vec3 expectedCurrent = move.motion.riderPosition(rider.offset(), move.progress);
                Vec3 platformDelta = expectedCurrent.subtract(expectedPrevious);
                if (entity.getDeltaMovement().y > 0.18 && platformDelta.y <= 0.01) {
                    riderIterator.remove();
                    continue;
                }
                moveRiderEntity(entity, expectedCurrent.subtract(entity.position()));
            }
            if (move.progress >= 1.0) {
                Map<UUID, Vec3> settleTargets = new HashMap<>();
                for (RiderSnapshot rider : move.riders) {
                    settleTargets.put(rider.uuid(), move.motion.riderPosition(rider.offset(), 1.0));
                }
                // After a turn the offsets stay turned. The snapshot objects are shared with the
                // arm animation, so the next step starts from the turned offset.
                if (move.motion.turning()) {
                    for (RiderSnapshot rider : move.riders) {
                        rider.setOffset(move.motion.transformedOffset(rider.offset(), 1.0));
                    }
                }
                move.settleTargets = Map.copyOf(settleTargets);
                move.settleTicks = 2;
            } else if (move.riders.isEmpty()) {
                iterator.remove();
            }
        }
        if (moves.isEmpty()) {
            ACTIVE_RIDES.remove(level);
        }
    }

    /**
     * Starts one animated group for all placements of a committed transaction. A display cached at
     * a placement's source, left there by a move that ended this tick, is reused; otherwise a new
     * one is spawned. If spawning fails, the display is null and the block is still placed when
     * the timer ends.
     */
    private static void startBlockMove(ServerLevel level, List<PendingBlockPlacement> placements) {
        List<AnimatedBlock> blocks = new ArrayList<>(placements.size());
        for (PendingBlockPlacement placement : placements) {
            MovingPistonBlockEntity display = takeCachedBlockDisplay(level, placement.source());
            if (display == null) {
                display = new MovingPistonBlockEntity(EmberAdjustablePistons.MOVING_PISTON_BLOCK, level);
                display.setBlockState(placement.snapshot().state());
                display.setPos(Vec3.atLowerCornerOf(placement.source()));
                if (!level.addFreshEntity(display)) {
                    display = null;
                }
            } else {
                display.setBlockState(placement.snapshot().state());
                display.setVisualRotation(new Quaternionf());
                display.setPos(Vec3.atLowerCornerOf(placement.source()));
            }
            blocks.add(new AnimatedBlock(placement, display));
        }
        ACTIVE_BLOCK_MOVES.computeIfAbsent(level, ignored -> new ArrayList<>())
                .add(new AnimatedBlockMove(blocks));
    }

    /**
     * Each group moves its displays along their motions for ARM_STEP_TICKS ticks. It then places
     * the real blocks, with their saved block entity data, in list order and caches each display
     * at its target for reuse in this tick.
     */
    private static void tickBlockMoves(ServerLevel level) {
        List<AnimatedBlockMove> moves = ACTIVE_BLOCK_MOVES.get(level);
        if (moves == null || moves.isEmpty()) {
            return;
        }

        Iterator<AnimatedBlockMove> iterator = moves.iterator();
        while (iterator.hasNext()) {
            AnimatedBlockMove move = iterator.next();
            move.ticks++;
            double progress = Math.min(1.0, move.ticks / (double) ARM_STEP_TICKS);
            for (AnimatedBlock block : move.blocks) {
                MovingPistonBlockEntity display = block.display();
                if (display != null && !display.isRemoved()) {
                    display.setPos(block.placement().motion().position(progress));
                    display.setVisualRotation(block.placement().motion().rotation(progress));
                }
            }
            if (move.ticks < ARM_STEP_TICKS) {
                continue;
            }
            for (AnimatedBlock block : move.blocks) {
                PendingBlockPlacement placement = block.placement();
                placeSnapshot(level, placement.target(), placement.snapshot(), placement.targetState());
                cacheBlockDisplay(level, placement.target(), block.display());
            }
            iterator.remove();
        }
        if (moves.isEmpty()) {
            ACTIVE_BLOCK_MOVES.remove(level);
        }
    }

    /**
     * Takes the display cached at a cell and removes the entry; a display already removed from the
     * world is not returned.
     */
    private static MovingPistonBlockEntity takeCachedBlockDisplay(ServerLevel level, BlockPos source) {
        Map<Long, CachedBlockDisplay> displays = CACHED_BLOCK_DISPLAYS.get(level);
        if (displays == null) {
            return null;
        }
        CachedBlockDisplay cached = displays.remove(source.asLong());
        if (displays.isEmpty()) {
            CACHED_BLOCK_DISPLAYS.remove(level);
        }
        if (cached == null || cached.display().isRemoved()) {
            return null;
        }
        return cached.display();
    }

    /**
     * Caches a landed display at its target; a different live display already cached there is
     * discarded.
     */
    private static void cacheBlockDisplay(ServerLevel level, BlockPos target,
                                          MovingPistonBlockEntity display) {
        if (display == null || display.isRemoved()) {
            return;
        }
        Map<Long, CachedBlockDisplay> displays = CACHED_BLOCK_DISPLAYS
                .computeIfAbsent(level, ignored -> new HashMap<>());
        CachedBlockDisplay replaced = displays.put(target.asLong(), new CachedBlockDisplay(display));
        if (replaced != null && replaced.display() != display && !replaced.display().isRemoved()) {
            replaced.display().discard();
        }
    }

    /**
     * Empties the level's whole cache each tick, blanking and discarding displays that no
     * follow-on move picked up.
     */
    private static void discardUnusedBlockDisplays(ServerLevel level) {
        Map<Long, CachedBlockDisplay> displays = CACHED_BLOCK_DISPLAYS.remove(level);
        if (displays == null) {
            return;
        }
        for (CachedBlockDisplay cached : displays.values()) {
            if (!cached.display().isRemoved()) {
                cached.display().setBlockState(Blocks.AIR.defaultBlockState());
                cached.display().discard();
            }
        }
    }

    /**
     * Spreads a queued entity shift over ARM_STEP_TICKS ticks, a quarter each tick; shifts shorter
     * than 1e-4 blocks are ignored. Example: a shift of (1,0,0) becomes 0.25 east per tick for
     * four ticks.
     */
    private static void scheduleEntityCarry(ServerLevel level, Entity entity, Vec3 movement) {
        if (movement.lengthSqr() < 1.0e-8) {
            return;
        }
        ACTIVE_ENTITY_CARRIES.computeIfAbsent(level, ignored -> new ArrayList<>())
                .add(new EntityCarry(entity.getUUID(), movement.scale(RIDER_SPEED_BLOCKS_PER_TICK), ARM_STEP_TICKS));
    }

    /**
     * Entities that vanish, are removed or turn spectator drop out of their carry early.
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
            moveRiderEntity(entity, carry.step);
            carry.ticksRemaining--;
            if (carry.ticksRemaining <= 0) {
                iterator.remove();
            }
        }
        if (carries.isEmpty()) {
            ACTIVE_ENTITY_CARRIES.remove(level);
        }
    }

    private static void setPistonBaseState(ServerLevel level, BlockPos pos, BlockState state) {
        level.setBlock(pos, state, Block.UPDATE_ALL);
    }

    /**
     * Sends the arm length and visibility to players within 128 blocks.
     */
    private static void broadcastRenderState(ServerLevel level, BlockPos pos, int length, boolean visible) {
        LongPistonRenderPayload payload = new LongPistonRenderPayload(pos, length, visible);
        for (ServerPlayer player : PlayerLookup.around(level, pos, 128.0)) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    /**
     * Delays the next extend attempt by 20 ticks.
     */
    private static void markBlockedRetry(ServerLevel level, BlockPos pistonPos) {
        BLOCKED_RETRY_TICKS.computeIfAbsent(level, ignored -> new HashMap<>())
                .put(pistonPos.asLong(), level.getGameTime() + 20L);
    }

    /**
     * Shows the text in the action bar of players within 24 blocks, at most once per 40 ticks for
     * each piston position.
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
        for (ServerPlayer player : PlayerLookup.around(level, pistonPos, 24.0)) {
            player.sendSystemMessage(message, true);
        }
    }

    /**
     * Captures the block state plus its block entity data with full metadata, or null data when
     * there is no block entity.
     */
    private static BlockSnapshot captureBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        CompoundTag data = blockEntity == null ? null
                : blockEntity.saveWithFullMetadata(level.registryAccess());
        return new BlockSnapshot(state, data);
    }

    private static void placeSnapshot(ServerLevel level, BlockPos pos, BlockSnapshot snapshot, BlockState state) {
        placeSnapshot(level, pos, snapshot, state, Block.UPDATE_ALL);
    }

    /**
     * Sets the block first, then loads the saved data into a fresh block entity, but only if the
     * new state carries one.
     */
    private static void placeSnapshot(ServerLevel level, BlockPos pos, BlockSnapshot snapshot, BlockState state, int flags) {
        level.setBlock(pos, state, flags);
        if (snapshot.blockEntityData() != null && state.hasBlockEntity()) {
            BlockEntity restored = BlockEntity.loadStatic(
                    pos, state, snapshot.blockEntityData(), level.registryAccess());
            if (restored != null) {
                level.setBlockEntity(restored);
                restored.setChanged();
            }
        }
    }

    /**
     * Path cells run from the first cell ahead of the base to the head. Markers are the route
     * markers on those cells, and finalDirection is the head's facing; headPos needs a non-empty
     * path.
     */
    private record RoutePath(List<BlockPos> path, List<BlockPos> markers, Direction finalDirection) {
        private BlockPos headPos() {
            return path.getLast();
        }
    }

    /**
     * The offset changes after a turning ride step, and the same object is shared by the animation
     * and its ride moves.
     */
    private static final class RiderSnapshot {
        private final UUID uuid;
        private Vec3 offset;

        private RiderSnapshot(UUID uuid, Vec3 offset) {
            this.uuid = uuid;
            this.offset = offset;
        }

        private UUID uuid() {
            return uuid;
        }

        private Vec3 offset() {
            return offset;
        }

        private void setOffset(Vec3 offset) {
            this.offset = offset;
        }
    }

    /**
     * Progress of one piston's arm. visibleCount is the number of path cells the arm occupies,
     * from 0 up to the path size. ticks counts both the ticks of a running step and the wait
     * before the next attempt. route, extending, riders, riderNodes and ridersOnPayload change
     * when a lost signal reverses an extension.
     */
    private static final class ArmAnimation {
        private final BlockPos pistonPos;
        private final BlockState pistonState;
        private RoutePath route;
        private boolean extending;
        private List<RiderSnapshot> riders;
        private List<Vec3> riderNodes;
        private boolean ridersOnPayload;
        private final int pushLimit;
        private int visibleCount;
        private int ticks;
        /**
         * Set once a sticky pull succeeds during retraction, so finishRetraction does not pull
         * again.
         */
        private boolean pullHandled;
        /**
         * Set when a step could not start; retries then wait ARM_STEP_TICKS ticks.
         */
        private boolean waitingForClearance;
        /**
         * True while the display is sliding through a step.
         */
        private boolean stepInProgress;
        /**
         * The head display entity; null when it has not been spawned or has been discarded.
         */
        private MovingPistonBlockEntity visualHead;
        private VirtualAssemblyMotion visualMotion;
        private Direction visualFacing;
        private Vec3 visualStart = Vec3.ZERO;
        private Vec3 visualTarget = Vec3.ZERO;

        private ArmAnimation(BlockPos pistonPos, BlockState pistonState, RoutePath route,
                             boolean extending, int visibleCount, int pushLimit,
                             List<RiderSnapshot> riders, List<Vec3> riderNodes, boolean ridersOnPayload) {
            this.pistonPos = pistonPos;
            this.pistonState = pistonState;
            this.route = route;
            this.extending = extending;
            this.visibleCount = visibleCount;
            this.pushLimit = pushLimit;
            // Copied, so later changes to the caller's list do not change the animation's riders.
            this.riders = new ArrayList<>(riders);
            this.riderNodes = List.copyOf(riderNodes);
            this.ridersOnPayload = ridersOnPayload;
        }
    }

    /**
     * Block state and block entity data; the data is null when the block has no block entity.
     */
    private record BlockSnapshot(BlockState state, CompoundTag blockEntityData) {
    }

    /**
     * Groups the world changes of one step. set writes at once and remembers each cell's first
     * original state, while block moves, entity shifts and bond remaps are only queued. commit
     * starts the queued block animation and applies the rest. rollback writes every recorded cell
     * back in reverse order and drops the queues; after either call, rollback does nothing.
     */
    private static final class BlockTransaction {
        private final ServerLevel level;
        private final LinkedHashMap<Long, BlockSnapshot> originalStates = new LinkedHashMap<>();
        private final LinkedHashMap<UUID, PendingEntityMove> entityMoves = new LinkedHashMap<>();
        private final List<PendingBondUpdate> bondUpdates = new ArrayList<>();
        private final List<PendingBlockPlacement> blockPlacements = new ArrayList<>();
        private boolean finished;

        private BlockTransaction(ServerLevel level) {
            this.level = level;
        }

        private void set(BlockPos pos, BlockState state) {
            originalStates.putIfAbsent(pos.asLong(), captureBlock(level, pos));
            level.setBlock(pos, state, Block.UPDATE_ALL);
        }

        /**
         * The target's current block is recorded too, so rollback writes it back as it was.
         */
        private void queueSnapshotMove(BlockPos source, BlockPos target,
                                       BlockSnapshot snapshot, BlockState state) {
            originalStates.putIfAbsent(target.asLong(), captureBlock(level, target));
            blockPlacements.add(new PendingBlockPlacement(source.immutable(), target.immutable(),
                    snapshot, state, VirtualAssemblyMotion.straight(source, target)));
        }

        private void queueSnapshotMove(BlockPos source, BlockPos target, BlockSnapshot snapshot,
                                       BlockState state, BlockPos pivot, Direction incoming,
                                       Direction outgoing, Vec3 translation) {
            originalStates.putIfAbsent(target.asLong(), captureBlock(level, target));
            blockPlacements.add(new PendingBlockPlacement(source.immutable(), target.immutable(),
                    snapshot, state,
                    VirtualAssemblyMotion.turn(source, target, pivot, incoming, outgoing, translation)));
        }

        /**
         * Shifts for the same entity within one transaction add up. Example: two pushes of (1,0,0)
         * become one carry of (2,0,0).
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
            Map<Long, Long> positions = new LinkedHashMap<>();
            for (BlockPos source : sources) {
                positions.put(source.asLong(), source.offset(dx, dy, dz).asLong());
            }
            transformBonds(positions);
        }

        private void transformBonds(Map<Long, Long> positions) {
            bondUpdates.add(new PendingBondUpdate(Map.copyOf(positions)));
        }

        /**
         * Block placements go to a new animated move. Bond and rider anchor data are remapped in
         * the order the updates were queued, and each entity still present and not a spectator
         * gets one carry.
         */
        private void commit() {
            finished = true;
            if (!blockPlacements.isEmpty()) {
                LongPistonController.startBlockMove(level, List.copyOf(blockPlacements));
            }
            blockPlacements.clear();
            originalStates.clear();
            for (PendingBondUpdate pending : bondUpdates) {
                PistonBondData.get(level).remapBonded(pending.positions());
                PistonRiderAnchorData.get(level).remap(pending.positions());
            }
            bondUpdates.clear();
            for (PendingEntityMove pending : entityMoves.values()) {
                Entity entity = pending.entity();
                if (!entity.isRemoved() && !entity.isSpectator()) {
                    scheduleEntityCarry(level, entity, pending.movement());
                }
            }
            entityMoves.clear();
        }

        private void rollback() {
            if (finished) {
                return;
            }
            List<Map.Entry<Long, BlockSnapshot>> entries = new ArrayList<>(originalStates.entrySet());
            for (int i = entries.size() - 1; i >= 0; i--) {
                Map.Entry<Long, BlockSnapshot> entry = entries.get(i);
                placeSnapshot(level, BlockPos.of(entry.getKey()), entry.getValue(), entry.getValue().state());
            }
            finished = true;
            originalStates.clear();
            entityMoves.clear();
            bondUpdates.clear();
            blockPlacements.clear();
        }
    }

    private record PendingEntityMove(Entity entity, Vec3 movement) {
    }

    private record PendingBondUpdate(Map<Long, Long> positions) {
    }

    /**
     * One committed group of moving blocks that share a timer.
     */
    private static final class AnimatedBlockMove {
        private final List<AnimatedBlock> blocks;
        private int ticks;

        private AnimatedBlockMove(List<AnimatedBlock> blocks) {
            this.blocks = List.copyOf(blocks);
        }
    }

    private record AnimatedBlock(PendingBlockPlacement placement, MovingPistonBlockEntity display) {
    }

    private record CachedBlockDisplay(MovingPistonBlockEntity display) {
    }

    /**
     * Where a block goes, what state it becomes and how its display travels there.
     */
    private record PendingBlockPlacement(BlockPos source, BlockPos target, BlockSnapshot snapshot,
                                         BlockState targetState, VirtualAssemblyMotion motion) {
    }

    private record RouteObstacle(BlockPos pos, BlockState state) {
    }

    /**
     * Path of one unit block, with source and target given as lower corners. A straight motion
     * interpolates linearly. A turning motion rotates the block's center about the pivot cell's
     * center by progress times 90 degrees, around the cross product of the incoming and outgoing
     * directions, and adds translation scaled by progress.
     */
    private record VirtualAssemblyMotion(Vec3 source, Vec3 target, Vec3 pivot, Vec3 axis,
                                         Vec3 translation, boolean turning) {
        private static VirtualAssemblyMotion straight(BlockPos source, BlockPos target) {
            return new VirtualAssemblyMotion(Vec3.atLowerCornerOf(source),
                    Vec3.atLowerCornerOf(target), Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, false);
        }

        private static VirtualAssemblyMotion turn(BlockPos source, BlockPos target, BlockPos pivot,
                                                  Direction incoming, Direction outgoing, Vec3 translation) {
            Vec3 axis = new Vec3(
                    incoming.getStepY() * outgoing.getStepZ() - incoming.getStepZ() * outgoing.getStepY(),
                    incoming.getStepZ() * outgoing.getStepX() - incoming.getStepX() * outgoing.getStepZ(),
                    incoming.getStepX() * outgoing.getStepY() - incoming.getStepY() * outgoing.getStepX());
            return new VirtualAssemblyMotion(Vec3.atLowerCornerOf(source), Vec3.atLowerCornerOf(target),
                    Vec3.atCenterOf(pivot), axis, translation, true);
        }

        /**
         * Progress is clamped to 0..1, and at 1 the stored target is returned exactly, so the end
         * position carries no rounding from the trigonometry.
         */
        private Vec3 position(double progress) {
            double clamped = Math.max(0.0, Math.min(1.0, progress));
            if (clamped >= 1.0) {
                return target;
            }
            if (!turning) {
                return source.lerp(target, clamped);
            }
            double angle = Math.PI / 2.0 * clamped;
            double cosine = Math.cos(angle);
            double sine = Math.sin(angle);
            Vec3 relative = source.add(0.5, 0.5, 0.5).subtract(pivot);
            double dot = axis.dot(relative);
            Vec3 cross = axis.cross(relative);
            Vec3 rotated = relative.scale(cosine)
                    .add(cross.scale(sine))
                    .add(axis.scale(dot * (1.0 - cosine)));
            return pivot.add(rotated).add(translation.scale(clamped)).subtract(0.5, 0.5, 0.5);
        }

        /**
         * Display rotation for a turning motion; a straight motion gets the identity.
         */
        private Quaternionf rotation(double progress) {
            if (!turning) {
                return new Quaternionf();
            }
            float angle = (float) (Math.PI / 2.0 * Math.max(0.0, Math.min(1.0, progress)));
            return new Quaternionf().rotationAxis(angle, (float) axis.x, (float) axis.y, (float) axis.z);
        }

        /**
         * Keeps the turn but moves the end points; used to carry riders between payload nodes with
         * the head's turn.
         */
        private VirtualAssemblyMotion retarget(Vec3 newSource, Vec3 newTarget) {
            return new VirtualAssemblyMotion(newSource, newTarget, pivot, axis, translation, turning);
        }

        /**
         * Rotates an offset measured from a block's lower corner about the block's center.
         * Example: a turn in the horizontal plane has a vertical axis, so a rider at (0.5, 1,
         * 0.5), standing at the center of the top, keeps that offset.
         */
        private Vec3 transformedOffset(Vec3 offset, double progress) {
            if (!turning) {
                return offset;
            }
            double angle = Math.PI / 2.0 * Math.max(0.0, Math.min(1.0, progress));
            double cosine = Math.cos(angle);
            double sine = Math.sin(angle);
            Vec3 relative = offset.subtract(0.5, 0.5, 0.5);
            double dot = axis.dot(relative);
            Vec3 cross = axis.cross(relative);
            return relative.scale(cosine)
                    .add(cross.scale(sine))
                    .add(axis.scale(dot * (1.0 - cosine)))
                    .add(0.5, 0.5, 0.5);
        }

        /**
         * Rotates a free vector without centering it, as done for the head display's clearance
         * offset.
         */
        private Vec3 transformedDirection(Vec3 direction, double progress) {
            if (!turning) {
                return direction;
            }
            double angle = Math.PI / 2.0 * Math.max(0.0, Math.min(1.0, progress));
            double cosine = Math.cos(angle);
            double sine = Math.sin(angle);
            double dot = axis.dot(direction);
            Vec3 cross = axis.cross(direction);
            return direction.scale(cosine)
                    .add(cross.scale(sine))
                    .add(axis.scale(dot * (1.0 - cosine)));
        }

        /**
         * A rider's point: the block's position at this progress plus the offset turned with it.
         */
        private Vec3 riderPosition(Vec3 offset, double progress) {
            return position(progress).add(transformedOffset(offset, progress));
        }
    }

    /**
     * A fixed per-tick shift applied to one entity for a number of ticks.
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
     * progress runs from 0 to 1. settleTargets stays null while the move runs and holds the end
     * points during the two settle ticks.
     */
    private static final class RiderMove {
        private final VirtualAssemblyMotion motion;
        private final List<RiderSnapshot> riders;
        private double progress;
        private Map<UUID, Vec3> settleTargets;
        private int settleTicks;

        /**
         * Keeps the caller's list rather than a copy. scheduleRideStep passes the animation's own
         * list, so riders dropped here are also gone from later steps.
         */
        private RiderMove(VirtualAssemblyMotion motion,
                          List<RiderSnapshot> riders) {
            this.motion = motion;
            this.riders = riders;
        }
    }
}
