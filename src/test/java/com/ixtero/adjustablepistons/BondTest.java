/*
 * Drives the structure bonding tool through simulated client clicks. A first click picks a box
 * corner, and a second click bonds every eligible block inside the box into one group stored in
 * PistonBondData. A sneak-click removes the group under the cursor. The tests then power an
 * east-facing piston of length 2 and check three things: that bonded blocks move as a unit, that a
 * group bigger than the push limit holds the piston back, and that air, pistons, arm poles and
 * markers never join a group.
 */
package com.ixtero.adjustablepistons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class BondTest {
    /**
     * The piston sits at the origin column, so the stone slab at x 1 to 2 lies directly in front
     * of its east face.
     */
    private static final BlockPos PISTON = new BlockPos(0, 70, 0);

    /** A 2x2x1 stone slab from x = 1 to 2 and z = 0 to 1, in front of an east-facing piston of length 2. */
    private static TestWorld slabBeforePiston() {
        TestWorld world = TestWorld.create();
        world.piston(PISTON, Direction.EAST, 2);
        for (int x = 1; x <= 2; x++) {
            for (int z = 0; z <= 1; z++) {
                world.set(new BlockPos(x, 70, z), Blocks.STONE);
            }
        }
        // The player is placed at (1.5, 71, 3.5), south of and just above the slab, before any
        // click is aimed.
        world.moveTo(new Vec3(1.5, 71, 3.5));
        world.hold(InteractionHand.MAIN_HAND, EmberAdjustablePistons.STRUCTURE_BONDING_TOOL);
        return world;
    }

    private static void click(TestWorld world, BlockPos pos) {
        // Each click aims the client camera and then presses use, so it follows the same input
        // path as a real right-click.
        world.lookAt(pos);
        world.client.pressUseKey();
    }

    private static void sneakClick(TestWorld world, BlockPos pos) {
        // Sneaking is set on both the server and client player so that both sides see it, and it
        // is cleared afterwards so later clicks are plain.
        world.player.setShiftKeyDown(true);
        world.client.player.setShiftKeyDown(true);
        click(world, pos);
        world.player.setShiftKeyDown(false);
        world.client.player.setShiftKeyDown(false);
    }

    private static void bond(TestWorld world, BlockPos first, BlockPos second) {
        click(world, first);
        click(world, second);
    }

    @Test
    void twoClicksBondASlabThatThePistonMovesAsOne() {
        TestWorld world = slabBeforePiston();
        // The first click only stores a corner and reports it; nothing is bonded yet.
        click(world, new BlockPos(1, 70, 0));
        assertEquals("Echo Structure Linker: first corner selected. Click the opposite corner.", world.actionBar().getLast());
        // The opposite corner (2,70,1) closes a 2x2x1 box, so exactly the four stones are bonded.
        click(world, new BlockPos(2, 70, 1));
        assertEquals("Linked exactly 4 blocks as one rigid structure.", world.actionBar().getLast());

        // The head pushes only (1,70,0); the bonded row at z = 1 comes along.
        world.set(PISTON.relative(Direction.WEST), Blocks.REDSTONE_BLOCK);
        // After 40 ticks of power, a length 2 piston has shifted the slab from x 1..2 to x 3..4.
        world.tick(40);
        PistonBondData bonds = PistonBondData.get(world.level);
        // The group id is read at the new position. A non-zero id means bonded, since the tests
        // below use 0 for an unbonded cell.
        int group = bonds.groupAt(new BlockPos(3, 70, 0));
        assertNotEquals(0, group);
        for (int x = 3; x <= 4; x++) {
            for (int z = 0; z <= 1; z++) {
                BlockPos pos = new BlockPos(x, 70, z);
                assertTrue(world.get(pos).is(Blocks.STONE), "stone at " + pos);
                assertEquals(group, bonds.groupAt(pos), "bond at " + pos);
            }
        }
        // The old z = 1 cells are now air, which shows the row the head never touched was carried
        // along rather than left behind.
        assertTrue(world.get(new BlockPos(1, 70, 1)).isAir());
        assertTrue(world.get(new BlockPos(2, 70, 1)).isAir());
        // The group still holds exactly four positions, so the bonds moved with the blocks and no
        // old entries were left behind.
        assertEquals(4, bonds.positionsInGroup(group).size());
    }

    @Test
    void sneakClickUnbondsOnlyTheClickedGroupAndDropsAHalfSelection() {
        TestWorld world = slabBeforePiston();
        // These calls create two separate groups of two: the row at z = 0 and the row at z = 1.
        bond(world, new BlockPos(1, 70, 0), new BlockPos(2, 70, 0));
        bond(world, new BlockPos(1, 70, 1), new BlockPos(2, 70, 1));
        world.set(new BlockPos(5, 70, 0), Blocks.STONE);

        // This click picks a first corner at (5,70,0) and never completes it.
        click(world, new BlockPos(5, 70, 0));
        // Sneak-clicking (1,70,0) removes only the z = 0 group, which is why the message counts 2
        // blocks.
        sneakClick(world, new BlockPos(1, 70, 0));
        assertEquals("Removed Echo bonds from 2 blocks.", world.actionBar().getLast());
        PistonBondData bonds = PistonBondData.get(world.level);
        assertEquals(0, bonds.groupAt(new BlockPos(2, 70, 0)));
        assertNotEquals(0, bonds.groupAt(new BlockPos(2, 70, 1)));

        // The stone at (5,70,0) was never bonded, so the sneak-click finds nothing there. It also
        // drops the half selection made earlier.
        sneakClick(world, new BlockPos(5, 70, 0));
        assertEquals("No bonded structure was found here.", world.actionBar().getLast());
        // The corner chosen before the sneak-click is gone, so this click starts a new box.
        click(world, new BlockPos(2, 70, 0));
        assertEquals("Echo Structure Linker: first corner selected. Click the opposite corner.", world.actionBar().getLast());
    }

    @Test
    void aGroupLargerThanThePushLimitBlocksTheMove() {
        TestWorld world = slabBeforePiston();
        bond(world, new BlockPos(1, 70, 0), new BlockPos(2, 70, 1));
        // Lowers the push limit to 3 and keeps the piston's stored capacity. The bonded group of 4
        // then exceeds the limit.
        PistonPushLimitData.get(world.level).setLimit(PISTON, 3, PistonCapacityData.get(world.level).getLimit(PISTON));
        world.set(PISTON.relative(Direction.WEST), Blocks.REDSTONE_BLOCK);
        world.tick(40);
        for (int x = 1; x <= 2; x++) {
            for (int z = 0; z <= 1; z++) {
                assertTrue(world.get(new BlockPos(x, 70, z)).is(Blocks.STONE));
            }
        }
        // Nothing reached x = 3, so the piston stayed blocked and reported that it is waiting
        // instead of moving part of the group.
        assertTrue(world.get(new BlockPos(3, 70, 0)).isAir());
        assertEquals("The piston is waiting for the obstruction to move, then it will continue.", world.actionBar().getLast());
    }

    @Test
    void airPistonsArmPartsAndMarkersAreNotBonded() {
        TestWorld world = slabBeforePiston();
        // The box from (0,70,0) to (2,71,1) holds the piston, four stones, a marker, an arm pole and air.
        world.set(new BlockPos(1, 71, 0), EmberAdjustablePistons.AIR_ROUTE_MARKER);
        world.set(new BlockPos(2, 71, 0), EmberAdjustablePistons.LONG_PISTON_POLE);
        // The box from (0,70,0) to (2,71,1) covers 3x2x2 = 12 cells. Only the four stones qualify.
        bond(world, PISTON, new BlockPos(2, 71, 1));
        assertEquals("Linked exactly 4 blocks as one rigid structure.", world.actionBar().getLast());
        PistonBondData bonds = PistonBondData.get(world.level);
        assertEquals(0, bonds.groupAt(PISTON));
        assertEquals(0, bonds.groupAt(new BlockPos(1, 71, 0)));
        assertEquals(0, bonds.groupAt(new BlockPos(2, 71, 0)));
        assertEquals(0, bonds.groupAt(new BlockPos(1, 71, 1)));
    }
}
