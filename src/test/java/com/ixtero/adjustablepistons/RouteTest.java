/*
 * Tests routing the arm with air route markers. The piston sits at x 0 with length 4, and markers
 * at (2, 80, 0) and (2, 81, 0) send its arm east and then up. Extended, the arm fills four cells:
 * the connector at x 1, a bend at the corner, a pole above the corner and the head two above the
 * corner, facing up. The route is stored in PistonRouteData, and the markers reappear when the arm
 * retracts. Ambiguous routes are refused, and a separate test checks how BendOrientation.from
 * chooses its two faces.
 */
package com.ixtero.adjustablepistons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RouteTest {
    private static final BlockPos PISTON = new BlockPos(0, 80, 0);
    private static final BlockPos CORNER = new BlockPos(2, 80, 0);
    private static final BlockPos ABOVE = CORNER.above();

    /** An east-facing piston of length 4 with markers that turn its route up at x = 2. */
    private static TestWorld routedPiston() {
        TestWorld world = TestWorld.create();
        world.piston(PISTON, Direction.EAST, 4);
        world.set(CORNER, EmberAdjustablePistons.AIR_ROUTE_MARKER);
        world.set(ABOVE, EmberAdjustablePistons.AIR_ROUTE_MARKER);
        return world;
    }

    @Test
    void markersTurnTheArmUpAndComeBackWhenItRetracts() {
        TestWorld world = routedPiston();
        // A log lying along X is carried through the corner and stands up along Y.
        world.set(PISTON.relative(Direction.EAST), Blocks.OAK_LOG.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X));
        world.set(PISTON.relative(Direction.WEST), Blocks.REDSTONE_BLOCK);
        world.tick(60);

        assertTrue(world.get(PISTON.relative(Direction.EAST)).is(EmberAdjustablePistons.LONG_PISTON_BASE_CONNECTOR));
        // The arm enters the corner from the west and leaves upward, so the bend joins the west
        // and up faces.
        assertEquals(BendOrientation.WEST_UP, world.get(CORNER).getValue(LongPistonBendBlock.ORIENTATION));
        assertTrue(world.get(ABOVE).is(EmberAdjustablePistons.LONG_PISTON_POLE));
        BlockPos head = CORNER.relative(Direction.UP, 2);
        assertTrue(world.get(head).is(EmberAdjustablePistons.LONG_PISTON_HEAD));
        assertEquals(Direction.UP, world.get(head).getValue(LongPistonHeadBlock.FACING));
        // The log ends one cell above the head at (2, 83, 0), turned with the arm so that it
        // stands along Y.
        assertTrue(world.get(head.above()).is(Blocks.OAK_LOG));
        assertEquals(Direction.Axis.Y, world.get(head.above()).getValue(BlockStateProperties.AXIS));

        world.set(PISTON.relative(Direction.WEST), Blocks.AIR);
        world.tick(60);
        assertFalse(world.get(PISTON).getValue(PistonBaseBlock.EXTENDED));
        // Both marker cells hold markers again once the arm has left them.
        assertTrue(world.get(CORNER).is(EmberAdjustablePistons.AIR_ROUTE_MARKER));
        assertTrue(world.get(ABOVE).is(EmberAdjustablePistons.AIR_ROUTE_MARKER));
        assertTrue(world.get(head).isAir());
        // The sticky head pulls the log back around the corner, lying along X again.
        assertTrue(world.get(PISTON.relative(Direction.EAST)).is(Blocks.OAK_LOG));
        assertEquals(Direction.Axis.X, world.get(PISTON.relative(Direction.EAST)).getValue(BlockStateProperties.AXIS));
    }

    @Test
    void aBlockAheadOfTheTipAtATurnIsCarriedAroundAheadOfTheHead() {
        TestWorld world = routedPiston();
        // The stone sits at (3, 80, 0), where a straight arm would push it; the route carries it
        // around the corner instead.
        world.set(CORNER.relative(Direction.EAST), Blocks.STONE);
        world.set(PISTON.relative(Direction.WEST), Blocks.REDSTONE_BLOCK);
        world.tick(60);
        BlockPos head = CORNER.relative(Direction.UP, 2);
        assertTrue(world.get(ABOVE).is(EmberAdjustablePistons.LONG_PISTON_POLE));
        assertTrue(world.get(head).is(EmberAdjustablePistons.LONG_PISTON_HEAD));
        assertTrue(world.get(head.above()).is(Blocks.STONE));
        // The stone's old cell is empty, so it was moved rather than copied.
        assertTrue(world.get(CORNER.relative(Direction.EAST)).isAir());
    }

    @Test
    void aRouteWithTwoTurnChoicesIsRefusedWithANotice() {
        TestWorld world = routedPiston();
        // A marker south of the corner gives the route two ways to turn there, up or south.
        world.set(CORNER.relative(Direction.SOUTH), EmberAdjustablePistons.AIR_ROUTE_MARKER);
        // The player stands near the piston so that the refusal notice reaches their action bar.
        world.moveTo(new Vec3(0.5, 81, 3.5));
        world.set(PISTON.relative(Direction.WEST), Blocks.REDSTONE_BLOCK);
        world.tick(10);
        assertFalse(world.get(PISTON).getValue(PistonBaseBlock.EXTENDED));
        // Nothing moved: the piston did not extend, the cell ahead is still empty and the corner
        // marker is intact.
        assertTrue(world.get(PISTON.relative(Direction.EAST)).isAir());
        assertTrue(world.get(CORNER).is(EmberAdjustablePistons.AIR_ROUTE_MARKER));
        assertEquals("The air-marker route loops or has more than one turn choice.", world.actionBar().getLast());
    }

    @Test
    void aMarkerBrokenByAPlayerIsForgottenButOneTheArmCoversIsNot() {
        TestWorld world = routedPiston();
        world.set(PISTON.relative(Direction.WEST), Blocks.REDSTONE_BLOCK);
        world.tick(60);
        // The arm stands in both marker cells, and the layout is still remembered.
        assertEquals(Set.of(CORNER, ABOVE), Set.copyOf(PistonRouteData.get(world.level).getMarkerBlueprint(PISTON)));
        world.set(PISTON.relative(Direction.WEST), Blocks.AIR);
        world.tick(60);

        // Once the arm has retracted, a player breaking the upper marker removes it from the
        // blueprint, and only the corner remains listed.
        world.player.gameMode.destroyBlock(ABOVE);
        assertTrue(world.get(ABOVE).isAir());
        assertEquals(List.of(CORNER), PistonRouteData.get(world.level).getMarkerBlueprint(PISTON));
    }

    @Test
    void aBendJoinsTheFaceTheArmCameThroughAndTheFaceItLeavesBy() {
        // All 36 direction pairs are checked. The 12 pairs on the same axis, either the same
        // direction or its opposite, must throw. Each of the other 24 must give a bend whose two
        // faces are the opposite of the incoming direction and the outgoing direction, in either
        // order.
        for (Direction incoming : Direction.values()) {
            for (Direction outgoing : Direction.values()) {
                if (incoming.getAxis() == outgoing.getAxis()) {
                    assertThrows(IllegalArgumentException.class, () -> BendOrientation.from(incoming, outgoing));
                    continue;
                }
                BendOrientation bend = BendOrientation.from(incoming, outgoing);
                assertEquals(Set.of(incoming.getOpposite(), outgoing), Set.of(bend.first(), bend.second()),
                        incoming + " -> " + outgoing);
            }
        }
    }
}
