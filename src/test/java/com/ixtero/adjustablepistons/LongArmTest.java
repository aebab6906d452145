/*
 * Exercises long pistons through a TestWorld harness. Each test places a piston with a given
 * length, sets blocks around it, and powers it by putting a redstone block on its west side. It
 * then advances a fixed number of ticks and reads back block states and entities. The tests cover
 * the arm's cell layout, the stored push limit, the vanilla path for length 1, reversal when power
 * is lost mid-stroke, and cleanup when the first step is blocked.
 */
package com.ixtero.adjustablepistons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class LongArmTest {
    @Test
    void poweredPistonExtendsItsArmAndPullsTheBlockBack() {
        // Every test builds its own world, so block changes from one test never carry into
        // another.
        TestWorld world = TestWorld.create();
        // world.piston returns the base position; the length (5 here) is how many cells east the
        // arm will reach once extended.
        BlockPos pos = world.piston(new BlockPos(0, 64, 0), Direction.EAST, 5);
        world.set(pos.relative(Direction.EAST), Blocks.STONE);
        // The piston faces east, so a redstone block on its west side powers it from behind
        // without sitting in the arm's path.
        world.set(pos.relative(Direction.WEST), Blocks.REDSTONE_BLOCK);
        world.tick(40);
        assertTrue(world.get(pos).getValue(PistonBaseBlock.EXTENDED));
        assertTrue(world.get(pos.relative(Direction.EAST)).is(EmberAdjustablePistons.LONG_PISTON_BASE_CONNECTOR));
        // A length-5 arm fills five cells: the connector at +1, poles at +2 to +4 and the head at
        // +5.
        for (int i = 2; i <= 4; i++) {
            assertTrue(world.get(pos.relative(Direction.EAST, i)).is(EmberAdjustablePistons.LONG_PISTON_POLE), "pole " + i);
        }
        assertTrue(world.get(pos.relative(Direction.EAST, 5)).is(EmberAdjustablePistons.LONG_PISTON_HEAD));
        // The stone started at +1 and is now one cell past the head, so it was pushed 5 cells.
        assertTrue(world.get(pos.relative(Direction.EAST, 6)).is(Blocks.STONE));

        world.set(pos.relative(Direction.WEST), Blocks.AIR);
        world.tick(40);
        assertFalse(world.get(pos).getValue(PistonBaseBlock.EXTENDED));
        // The stone is back at +1, so retraction pulled it the full 5 cells home.
        assertTrue(world.get(pos.relative(Direction.EAST)).is(Blocks.STONE));
        // Cells +2 to +6 are all empty, so no arm part and no copy of the stone is left behind.
        for (int i = 2; i <= 6; i++) {
            assertTrue(world.get(pos.relative(Direction.EAST, i)).isAir(), "cell " + i);
        }
    }

    @Test
    void pushLimitDecidesHowLongARowTheArmMoves() {
        TestWorld world = TestWorld.create();
        // Notices are rate-limited per position across worlds, so this piston stands where no other test puts one.
        BlockPos limited = world.piston(new BlockPos(100, 64, 40), Direction.EAST, 3);
        // The third argument is the capacity that PistonCapacityData already holds for this
        // piston, so only the push limit changes.
        PistonPushLimitData.get(world.level).setLimit(limited, 2, PistonCapacityData.get(world.level).getLimit(limited));
        // Three stones at +1 to +3 make a row one block longer than the limit of 2.
        row(world, limited, 3);
        // Out of the notice's 24-block reach, so the notice below can only come from the limited piston.
        BlockPos open = world.piston(new BlockPos(100, 64, 80), Direction.EAST, 2);
        // No limit is set for this piston, and its row of 13 stones fills +1 to +13.
        row(world, open, 13);
        // The player stands at the limited piston so that the action-bar notice reaches them.
        world.moveTo(Vec3.atCenterOf(limited));
        world.set(limited.relative(Direction.WEST), Blocks.REDSTONE_BLOCK);
        world.set(open.relative(Direction.WEST), Blocks.REDSTONE_BLOCK);
        world.tick(60);

        // Three blocks against a limit of 2: nothing moves and nearby players are told.
        for (int i = 1; i <= 3; i++) {
            assertTrue(world.get(limited.relative(Direction.EAST, i)).is(Blocks.STONE), "limited " + i);
        }
        assertTrue(world.actionBar().contains("The piston is waiting for the obstruction to move, then it will continue."));
        // Thirteen blocks, over vanilla's 12, go when the stored limit allows them (the mixin in effect).
        assertTrue(world.get(open.relative(Direction.EAST, 2)).is(EmberAdjustablePistons.LONG_PISTON_HEAD));
        for (int i = 3; i <= 15; i++) {
            assertTrue(world.get(open.relative(Direction.EAST, i)).is(Blocks.STONE), "open " + i);
        }
    }

    @Test
    void lengthOnePistonStaysVanilla() {
        TestWorld world = TestWorld.create();
        BlockPos pos = world.piston(new BlockPos(0, 64, 8), Direction.EAST, 1);
        world.set(pos.relative(Direction.EAST), Blocks.STONE);
        world.set(pos.relative(Direction.WEST), Blocks.REDSTONE_BLOCK);
        world.tick(20);
        assertTrue(world.get(pos).getValue(PistonBaseBlock.EXTENDED));
        assertTrue(world.get(pos.relative(Direction.EAST)).is(Blocks.PISTON_HEAD));
        assertTrue(world.get(pos.relative(Direction.EAST, 2)).is(Blocks.STONE));

        world.set(pos.relative(Direction.WEST), Blocks.AIR);
        world.tick(20);
        assertFalse(world.get(pos).getValue(PistonBaseBlock.EXTENDED));
        assertTrue(world.get(pos.relative(Direction.EAST)).is(Blocks.STONE));
        assertTrue(world.get(pos.relative(Direction.EAST, 2)).isAir());
    }

    @Test
    void losingPowerMidwayReversesTheArm() {
        TestWorld world = TestWorld.create();
        // A length of 8 gives a stroke long enough to still be moving after 10 ticks.
        BlockPos pos = world.piston(new BlockPos(0, 64, 16), Direction.EAST, 8);
        world.set(pos.relative(Direction.EAST), Blocks.STONE);
        world.set(pos.relative(Direction.WEST), Blocks.REDSTONE_BLOCK);
        world.tick(10);
        // After 10 ticks the connector is in place, so the extension has started but is not
        // finished.
        assertTrue(world.get(pos.relative(Direction.EAST)).is(EmberAdjustablePistons.LONG_PISTON_BASE_CONNECTOR));

        world.set(pos.relative(Direction.WEST), Blocks.AIR);
        // Cells +5 to +8 are checked after every tick, not only at the end, so the arm must turn
        // back without first finishing its run past +4.
        for (int tick = 0; tick < 60; tick++) {
            world.tick(1);
            for (int i = 5; i <= 8; i++) {
                assertTrue(world.get(pos.relative(Direction.EAST, i)).isAir(), "tick " + tick + " cell " + i);
            }
        }
        assertFalse(world.get(pos).getValue(PistonBaseBlock.EXTENDED));
        assertTrue(world.get(pos.relative(Direction.EAST)).is(Blocks.STONE));
        for (int i = 2; i <= 4; i++) {
            assertTrue(world.get(pos.relative(Direction.EAST, i)).isAir(), "cell " + i);
        }
    }

    @Test
    void losingPowerWhileTheFirstStepIsBlockedLeavesNoHeadDisplayBehind() {
        TestWorld world = TestWorld.create();
        BlockPos pos = world.piston(new BlockPos(0, 64, 24), Direction.EAST, 5);
        // Obsidian blocks the very first step of the extension.
        world.set(pos.relative(Direction.EAST), Blocks.OBSIDIAN);
        world.set(pos.relative(Direction.WEST), Blocks.REDSTONE_BLOCK);
        world.tick(10);
        world.set(pos.relative(Direction.WEST), Blocks.AIR);
        world.tick(10);
        assertFalse(world.get(pos).getValue(PistonBaseBlock.EXTENDED));
        // No MovingPistonBlockEntity may remain anywhere in the level once the piston has settled
        // unextended.
        assertTrue(world.level.getAllEntities().stream().noneMatch(MovingPistonBlockEntity.class::isInstance));
    }

    /** A row of stone filling the cells in front of the piston. */
    private static void row(TestWorld world, BlockPos pos, int count) {
        // The cells filled are +1 to +count to the east; a count of 0 places nothing.
        for (int i = 1; i <= count; i++) {
            world.set(pos.relative(Direction.EAST, i), Blocks.STONE);
        }
    }
}
