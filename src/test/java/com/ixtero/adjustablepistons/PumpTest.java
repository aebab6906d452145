/*
 * Tests the Echo pump mode and fluid handling around the arm. Using the pump tool on a piston
 * toggles that piston's mode in PistonPumpData, and each use is reported on the action bar. With
 * pump mode on, the cells the arm covered end up empty after retraction; with it off, the fluids
 * that were there come back. Arm parts that stand in water are waterlogged, while the head in lava
 * stays dry and the lava is restored afterwards.
 */
package com.ixtero.adjustablepistons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;

class PumpTest {
    @Test
    void pumpToolDecidesWhetherTheArmClearsTheWater() {
        TestWorld world = TestWorld.create();
        BlockPos pumping = world.piston(new BlockPos(0, 64, 0), Direction.EAST, 3);
        BlockPos keeping = world.piston(new BlockPos(0, 64, 4), Direction.EAST, 3);
        // Holding the tool, aiming with lookAt and pressing the use key is how the client applies
        // the tool.
        world.hold(InteractionHand.MAIN_HAND, EmberAdjustablePistons.PUMP_MODE_TOOL);
        world.lookAt(pumping);
        world.client.pressUseKey();
        world.lookAt(keeping);
        // The keeping piston gets two uses, on and then off, so the messages read enabled,
        // enabled, disabled.
        world.client.pressUseKey();
        world.client.pressUseKey();
        assertEquals(List.of("Echo pump mode enabled: fluids move with the piston.",
                "Echo pump mode enabled: fluids move with the piston.",
                "Echo pump mode disabled: fluids are preserved in place."), world.actionBar());

        for (BlockPos pos : List.of(pumping, keeping)) {
            // Water fills +1 to +4; a length-3 arm covers only +1 to +3.
            water(world, pos, 4);
            world.set(pos.relative(Direction.WEST), Blocks.REDSTONE_BLOCK);
        }
        // Both pistons extend and retract over the same 80 ticks, so only their pump modes differ.
        world.tick(40);
        for (BlockPos pos : List.of(pumping, keeping)) {
            world.set(pos.relative(Direction.WEST), Blocks.AIR);
        }
        world.tick(40);

        for (int i = 1; i <= 3; i++) {
            assertTrue(world.get(pumping.relative(Direction.EAST, i)).isAir(), "pumped " + i);
            assertTrue(world.get(keeping.relative(Direction.EAST, i)).is(Blocks.WATER), "kept " + i);
        }
        // Cell +4 lies beyond the length-3 arm, so its water stays even under pump mode.
        assertTrue(world.get(pumping.relative(Direction.EAST, 4)).is(Blocks.WATER));
    }

    @Test
    void armPartsInWaterAreWaterloggedAndFluidsComeBack() {
        TestWorld world = TestWorld.create();
        BlockPos pos = world.piston(new BlockPos(0, 64, 0), Direction.EAST, 4);
        water(world, pos, 3);
        // With length 4 the head lands at +4, inside the lava, while the other arm parts stand in
        // water at +1 to +3.
        world.set(pos.relative(Direction.EAST, 4), Blocks.LAVA);
        world.set(pos.relative(Direction.WEST), Blocks.REDSTONE_BLOCK);
        world.tick(40);
        for (int i = 1; i <= 3; i++) {
            assertTrue(world.get(pos.relative(Direction.EAST, i)).getValue(BlockStateProperties.WATERLOGGED), "arm " + i);
            // The fluid state at each arm cell is water, carried by the waterlogged arm block.
            assertEquals(Fluids.WATER, world.level.getFluidState(pos.relative(Direction.EAST, i)).getType());
        }
        // The head in lava is dry; the lava is remembered instead.
        BlockPos head = pos.relative(Direction.EAST, 4);
        assertTrue(world.get(head).is(EmberAdjustablePistons.LONG_PISTON_HEAD));
        assertFalse(world.get(head).getValue(BlockStateProperties.WATERLOGGED));

        world.set(pos.relative(Direction.WEST), Blocks.AIR);
        world.tick(40);
        for (int i = 1; i <= 3; i++) {
            assertTrue(world.get(pos.relative(Direction.EAST, i)).is(Blocks.WATER), "water " + i);
        }
        // After retraction each cell gets back its own fluid: water at +1 to +3 and lava at +4.
        assertTrue(world.get(head).is(Blocks.LAVA));
    }

    @Test
    void pumpToolRefusesOtherBlocks() {
        TestWorld world = TestWorld.create();
        BlockPos pos = new BlockPos(0, 64, 0);
        // A plain sticky piston placed directly, not through world.piston, is what the tool must
        // refuse.
        world.set(pos, Blocks.STICKY_PISTON);
        world.hold(InteractionHand.MAIN_HAND, EmberAdjustablePistons.PUMP_MODE_TOOL);
        world.lookAt(pos);
        world.client.pressUseKey();
        assertEquals(List.of("Use the Echo Pump Tool on an Echo Piston."), world.actionBar());
        // The refused use leaves no pump setting stored for that position.
        assertFalse(PistonPumpData.get(world.level).removes(pos));
    }

    private static void water(TestWorld world, BlockPos pos, int count) {
        for (int i = 1; i <= count; i++) {
            world.set(pos.relative(Direction.EAST, i), Blocks.WATER);
        }
    }
}
