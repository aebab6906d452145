/*
 * Tests how the arm carries players and mobs. Rider mode is a per-piston flag in PistonModeData.
 * With it on, entities standing on the base or on the block ahead travel with the arm; with it
 * off, they stay put. The anchor tool marks a single block in PistonRiderAnchorData, and that mark
 * moves with the block as it is pushed. Pistons here sit at y 90, with the arm running east from x
 * 0.
 */
package com.ixtero.adjustablepistons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RiderTest {
    private static final BlockPos PISTON = new BlockPos(0, 90, 0);

    /** An east-facing piston of length 3 at pos, with rider mode as the config screen sets it. */
    private static BlockPos piston(TestWorld world, BlockPos pos, boolean riders) {
        // Length 3 puts the head at x 3 and pushes a block from x 1 to x 4.
        world.piston(pos, Direction.EAST, 3);
        PistonModeData.get(world.level).setRiderEnabled(pos, riders);
        return pos;
    }

    private static void assertNear(Vec3 actual, Vec3 expected, String message) {
        // Positions are compared within 1e-6, so tiny floating-point drift from the movement still
        // passes.
        assertTrue(actual.distanceTo(expected) < 1.0e-6, message + ": " + actual);
    }

    private static void power(TestWorld world, BlockPos piston) {
        world.set(piston.relative(Direction.WEST), Blocks.REDSTONE_BLOCK);
    }

    @Test
    void aPlayerOnTheBlockAheadRidesToTheArmsEndAndTheClientFollows() {
        TestWorld world = TestWorld.create();
        piston(world, PISTON, true);
        world.set(PISTON.relative(Direction.EAST), Blocks.STONE);
        // The player starts on top of the stone at (1, 90, 0).
        world.moveTo(new Vec3(1.5, 91, 0.5));
        // The player starts with a sideways speed of 0.1, a downward speed of 0.5 and a fall
        // distance of 3, so the test can check what the ride resets.
        world.client.player.setDeltaMovement(0.1, -0.5, 0);
        world.client.player.fallDistance = 3;
        power(world, PISTON);
        world.tick(40);

        assertTrue(world.get(PISTON.relative(Direction.EAST, 4)).is(Blocks.STONE));
        Vec3 top = new Vec3(4.5, 91, 0.5);
        // The stone moves 3 cells, from x 1 to x 4, and the player on it moves from 1.5 to 4.5 on
        // both server and client.
        assertNear(world.player.position(), top, "server");
        assertNear(world.client.player.position(), top, "client");
        // The horizontal speed of 0.1 survives the ride, while the downward speed and the fall
        // distance are cleared.
        assertEquals(new Vec3(0.1, 0, 0), world.client.player.getDeltaMovement());
        assertEquals(0, world.client.player.fallDistance);
    }

    @Test
    void onlyRiderModeCarriesPlayersAndMobsOnTheBase() {
        TestWorld world = TestWorld.create();
        BlockPos riding = piston(world, PISTON, true);
        // The second piston stands 4 cells south with rider mode off, and the player stands on its
        // base.
        BlockPos still = piston(world, PISTON.relative(Direction.SOUTH, 4), false);
        // An anonymous Mob subclass of the pig type stands on the riding piston's base.
        Mob pig = new Mob(EntityType.PIG, world.level) {};
        pig.setPos(Vec3.atBottomCenterOf(riding.above()));
        world.level.addFreshEntity(pig);
        Vec3 start = Vec3.atBottomCenterOf(still.above());
        world.moveTo(start);
        power(world, riding);
        power(world, still);
        world.tick(40);

        // With nothing ahead, riders go along on top of the head.
        assertTrue(world.get(riding.relative(Direction.EAST, 3)).is(EmberAdjustablePistons.LONG_PISTON_HEAD));
        // The pig ends on top of the head at x 3.
        assertNear(pig.position(), Vec3.atBottomCenterOf(riding.relative(Direction.EAST, 3).above()), "pig");
        assertTrue(world.get(still.relative(Direction.EAST, 3)).is(EmberAdjustablePistons.LONG_PISTON_HEAD));
        // Exact equality: with rider mode off, the player must not move at all.
        assertEquals(start, world.player.position());
    }

    @Test
    void aRiderThatJumpsOffIsLetGo() {
        TestWorld world = TestWorld.create();
        piston(world, PISTON, true);
        Vec3 start = Vec3.atBottomCenterOf(PISTON.above());
        world.moveTo(start);
        // An upward speed of 0.4 counts as jumping off, so the player is not carried and stays
        // exactly at the start.
        world.player.setDeltaMovement(0, 0.4, 0);
        power(world, PISTON);
        world.tick(40);
        assertTrue(world.get(PISTON.relative(Direction.EAST, 3)).is(EmberAdjustablePistons.LONG_PISTON_HEAD));
        assertEquals(start, world.player.position());
    }

    @Test
    void theAnchorToolTogglesAnAnchorThatFollowsItsBlockUntilTheBlockIsGone() {
        TestWorld world = TestWorld.create();
        // Rider mode is off here, so only the anchor set by the tool is under test.
        piston(world, PISTON, false);
        BlockPos block = PISTON.relative(Direction.EAST);
        world.set(block, Blocks.STONE);
        world.moveTo(new Vec3(2.5, 91, 2.5));
        world.hold(InteractionHand.MAIN_HAND, EmberAdjustablePistons.RIDER_ANCHOR_TOOL);
        world.lookAt(block);
        world.client.pressUseKey();
        assertEquals("Echo Rider Anchor enabled on this block.", world.actionBar().getLast());

        power(world, PISTON);
        world.tick(40);
        // The stone is pushed 3 cells, from x 1 to x 4, and the anchor moves with it to the new
        // cell.
        BlockPos moved = PISTON.relative(Direction.EAST, 4);
        assertTrue(world.get(moved).is(Blocks.STONE));
        PistonRiderAnchorData anchors = PistonRiderAnchorData.get(world.level);
        assertTrue(anchors.isAnchor(moved));
        assertFalse(anchors.isAnchor(block));

        world.lookAt(moved);
        // A second use removes the anchor and a third sets it again, so each use flips it.
        world.client.pressUseKey();
        assertEquals("Echo Rider Anchor removed from this block.", world.actionBar().getLast());
        assertFalse(anchors.isAnchor(moved));
        world.client.pressUseKey();
        assertTrue(anchors.isAnchor(moved));

        // The saved data drops anchors whose block is gone on its next cleanup pass.
        world.player.gameMode.destroyBlock(moved);
        // 200 ticks is enough time for a cleanup pass to run after the block is destroyed.
        world.tick(200);
        assertFalse(anchors.isAnchor(moved));
    }
}
