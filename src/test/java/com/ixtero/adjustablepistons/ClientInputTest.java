/*
 * Checks client-side input on adjustable pistons. Scrolling while holding a Crafter and aiming at
 * a piston changes its stored length by one per notch, and the HUD shows length over capacity. An
 * extended piston refuses a length change. Each test uses its own x region and checks three
 * things: the server's data, the overlay text and, where relevant, that the hotbar slot stays 0,
 * so the scroll did not change slots. The last test checks that a sneak-use with shears still
 * reaches the bonding tool in the off hand.
 */
package com.ixtero.adjustablepistons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ClientInputTest {
    @Test
    void scrollWithCrafterStepsTheStoredLength() {
        TestWorld world = TestWorld.create();
        // Starting from length 1, two notches up give 3.
        BlockPos pos = world.piston(new BlockPos(2000, 64, 0), Direction.EAST, 1);
        world.moveTo(Vec3.atCenterOf(pos).add(0, 2, 0));
        world.hold(InteractionHand.MAIN_HAND, Items.CRAFTER);
        world.lookAt(pos);
        world.client.mouseHandler.scroll(0, 1);
        world.client.mouseHandler.scroll(0, 1);
        assertEquals(3, PistonLengthData.get(world.level).getLength(pos));
        assertEquals("Piston Length: 3 blocks (right-click with Crafter for menu)", lastOverlay(world));
        // The selected slot is still 0, so the scroll changed the length and not the hotbar slot.
        assertEquals(0, world.client.player.getSelectedSlot());
    }

    @Test
    void upgradedPistonReadsAndScrollsBeyondOneThousand() {
        TestWorld world = TestWorld.create();
        BlockPos far = new BlockPos(2030, 64, 0);
        BlockPos near = far.relative(Direction.SOUTH, 2);
        // The capacities are set before the pistons are built, so lengths above the default are
        // accepted.
        PistonCapacityData.get(world.level).setLimit(far, EmberAdjustablePistons.UPGRADED_PUSH_LIMIT);
        PistonCapacityData.get(world.level).setLimit(near, EmberAdjustablePistons.UPGRADED_PUSH_LIMIT);
        world.piston(far, Direction.EAST, 2500);
        world.piston(near, Direction.EAST, 1000);
        world.moveTo(Vec3.atCenterOf(near).add(0, 2, 0));
        world.lookAt(far);
        // The HUD shows the far piston's 2500 against its capacity of 10000.
        assertTrue(world.client.gameRenderer.render().gui().textStrings().contains("2500 / 10000  |  Crafter: configure"));

        world.lookAt(near);
        world.client.gameRenderer.render();
        world.hold(InteractionHand.MAIN_HAND, Items.CRAFTER);
        world.client.mouseHandler.scroll(0, 1);
        // 1000 steps to 1001 because the upgraded capacity allows it.
        assertEquals("Piston Length: 1001 blocks (right-click with Crafter for menu)", lastOverlay(world));
        assertEquals(1001, PistonLengthData.get(world.level).getLength(near));
    }

    @Test
    void extendedPistonRefusesTheScroll() {
        TestWorld world = TestWorld.create();
        BlockPos pos = world.piston(new BlockPos(2010, 64, 0), Direction.EAST, 2);
        // A redstone block behind the piston powers it, and after 40 ticks it is extended.
        world.set(pos.relative(Direction.WEST), Blocks.REDSTONE_BLOCK);
        world.tick(40);
        world.moveTo(Vec3.atCenterOf(pos).add(0, 2, 0));
        // A Crafter in the off hand also enables the scroll.
        world.hold(InteractionHand.OFF_HAND, Items.CRAFTER);
        world.lookAt(pos);
        // Scrolling down is refused with a message, and the length stays at 2.
        world.client.mouseHandler.scroll(0, -1);
        assertEquals("Retract piston before changing length.", lastOverlay(world));
        assertEquals(2, PistonLengthData.get(world.level).getLength(pos));
        assertEquals(0, world.client.player.getSelectedSlot());
    }

    @Test
    void sneakUseWithShearsAndNoSelectedRouteGoesOn() {
        TestWorld world = TestWorld.create();
        BlockPos pos = new BlockPos(2020, 64, 0);
        world.set(pos, Blocks.STONE);
        world.moveTo(Vec3.atCenterOf(pos).add(0, 2, 0));
        world.hold(InteractionHand.MAIN_HAND, Items.SHEARS);
        world.hold(InteractionHand.OFF_HAND, EmberAdjustablePistons.STRUCTURE_BONDING_TOOL);
        world.client.player.setShiftKeyDown(true);
        world.lookAt(pos);
        world.client.pressUseKey();
        // With shears in the main hand, the sneak-use still reaches the bonding tool in the off
        // hand. Exactly one message appears, from the tool.
        assertEquals(List.of("No bonded structure was found here."), world.actionBar());
    }

    private static String lastOverlay(TestWorld world) {
        List<Component> messages = world.client.player.overlayMessages();
        assertTrue(!messages.isEmpty(), "no overlay message");
        return messages.getLast().getString();
    }
}
