package com.ixtero.adjustablepistons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonBaseBlock;

import org.junit.jupiter.api.Test;

class LongArmTest {
    @Test
    void poweredPistonExtendsItsArmAndPullsTheBlockBack() {
        TestWorld world = TestWorld.create();
        BlockPos pos = world.piston(new BlockPos(0, 64, 0), Direction.EAST, 5);
        world.set(pos.relative(Direction.EAST), Blocks.STONE);
        world.set(pos.relative(Direction.WEST), Blocks.REDSTONE_BLOCK);
        world.tick(40);
        assertTrue(world.get(pos).getValue(PistonBaseBlock.EXTENDED));
        assertTrue(world.get(pos.relative(Direction.EAST)).is(EmberAdjustablePistons.LONG_PISTON_BASE_CONNECTOR));
        for (int i = 2; i <= 4; i++) {
            assertTrue(world.get(pos.relative(Direction.EAST, i)).is(EmberAdjustablePistons.LONG_PISTON_POLE), "pole " + i);
        }
        assertTrue(world.get(pos.relative(Direction.EAST, 5)).is(EmberAdjustablePistons.LONG_PISTON_HEAD));
        assertTrue(world.get(pos.relative(Direction.EAST, 6)).is(Blocks.STONE));

        world.set(pos.relative(Direction.WEST), Blocks.AIR);
        world.tick(40);
        assertFalse(world.get(pos).getValue(PistonBaseBlock.EXTENDED));
        assertTrue(world.get(pos.relative(Direction.EAST)).is(Blocks.STONE));
        for (int i = 2; i <= 6; i++) {
            assertTrue(world.get(pos.relative(Direction.EAST, i)).isAir(), "cell " + i);
        }
    }
}
