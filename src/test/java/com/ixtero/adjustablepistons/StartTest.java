/*
 * Checks start-up in one fresh test world. Calling the hub and the mod entrypoint again after the
 * world has started them must neither throw nor add entries. The mod namespace must then hold six
 * blocks and six items, and the moving-block entity type and the main creative tab must be
 * present. A piston powered without a neighbour update must extend after a single tick.
 */
package com.ixtero.adjustablepistons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtero.adjustablepistons.hub.AdjustablePistonHub;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonBaseBlock;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void entrypointsRegisterEverythingOnceAndHookTheTick() {
        TestWorld world = TestWorld.create();
        // A second start of the hub is ignored; running the parts again would register twice and throw.
        AdjustablePistonHub.initialize();
        new EmberAdjustablePistons().onInitialize();

        // Only keys in the MOD_ID namespace are counted, so vanilla entries don't disturb the
        // expected six.
        assertEquals(6, BuiltInRegistries.BLOCK.keySet().stream().filter(StartTest::ours).count());
        assertEquals(6, BuiltInRegistries.ITEM.keySet().stream().filter(StartTest::ours).count());
        assertEquals(EmberAdjustablePistons.MOVING_PISTON_BLOCK,
                BuiltInRegistries.ENTITY_TYPE.getValue(EmberAdjustablePistons.MOVING_PISTON_BLOCK_ID));
        // The tab must show exactly these four items, in this order, and nothing else.
        List<ItemStack> tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(EmberAdjustablePistons.id("main")).getDisplayItems();
        assertEquals(List.of(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON_ITEM, EmberAdjustablePistons.AIR_ROUTE_MARKER_ITEM,
                EmberAdjustablePistons.PISTON_CONFIGURATOR, EmberAdjustablePistons.STRUCTURE_BONDING_TOOL),
                tab.stream().map(ItemStack::getItem).toList());

        // Powered without a neighbour update, a long piston starts only through the end-of-tick handler.
        BlockPos pos = world.piston(new BlockPos(0, 64, 0), Direction.EAST, 3);
        world.level.setBlock(pos.below(), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
        // One tick is enough: by the end of that tick the handler has already set EXTENDED.
        world.tick(1);
        assertTrue(world.get(pos).getValue(PistonBaseBlock.EXTENDED));
    }

    private static boolean ours(Identifier id) {
        return id.getNamespace().equals(EmberAdjustablePistons.MOD_ID);
    }
}
