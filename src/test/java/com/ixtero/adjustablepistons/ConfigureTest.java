/*
 * Tests the piston configuration menu end to end. The configurator item opens PistonConfigScreen,
 * and its buttons send SetPistonConfigPayload to the server. The server clamps and stores length,
 * push limit, rider and pump settings across PistonLengthData, PistonPushLimitData, PistonModeData
 * and PistonPumpData. The tests cover refreshing an open screen, copying and pasting between
 * pistons, HUD text, clamping, the lock while extended, and an eight-block distance rule.
 * PistonScreenOpen finds buttons by label and position, because the length and push-limit rows use
 * the same labels.
 */
package com.ixtero.adjustablepistons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtero.adjustablepistons.client.ClientPistonLengths;
import com.ixtero.adjustablepistons.client.PistonConfigScreen;
import com.ixtero.adjustablepistons.net.SetPistonConfigPayload;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ConfigureTest {
    /**
     * This is the exact action bar text sent when length or push limit changes are refused but the
     * toggles are stored.
     */
    private static final String LOCKED = "Retract piston before changing length or push limit. Feature toggles were saved.";

    @Test
    void configuratorOpensTheMenuAndRefreshesTheOpenOne() {
        TestWorld world = TestWorld.create();
        BlockPos pos = world.piston(new BlockPos(1000, 64, 0), Direction.EAST, 4);
        PistonScreenOpen screen = open(world, pos);
        // A plain piston of length 4 shows its length and push limit against its capacity of 1000.
        assertTrue(screenTexts(world).containsAll(List.of("Length: 4 / 1000", "Push limit: 1000 / 1000")));

        PistonLengthData.get(world.level).setLength(pos, 6, 1000);
        // After the server changes the length, using the configurator again returns the same
        // screen instance, now showing 6.
        assertSame(screen.screen, open(world, pos).screen);
        assertTrue(screenTexts(world).contains("Length: 6 / 1000"));
    }

    @Test
    void screenButtonsApplySettingsAndCopyPasteCarriesThem() {
        TestWorld world = TestWorld.create();
        BlockPos pos = world.piston(new BlockPos(1010, 64, 0), Direction.EAST, 4);
        PistonScreenOpen screen = open(world, pos);
        // "+10" in the length row takes 4 to 14, and "-1" in the push-limit row takes 1000 to 999.
        screen.press("+10", 0);
        screen.press("-1", 1);
        // Pressing the rider toggle once turns riders on, and pressing "Water: KEEP" once moves
        // the pump mode from 0 to 4.
        screen.press("Move riders: OFF", 0);
        screen.press("Water: KEEP", 0);
        assertSettings(world, pos, 14, 999, true, 4);
        // The client's length cache follows the server's stored value.
        assertEquals(14, ClientPistonLengths.get(pos));

        screen.press("Copy settings", 0);
        // The second piston is 3 blocks south with length 1. Pasting gives it every copied value.
        BlockPos other = world.piston(new BlockPos(1010, 64, 3), Direction.EAST, 1);
        open(world, other).press("Paste settings", 0);
        assertSettings(world, other, 14, 999, true, 4);
    }

    @Test
    void hudShowsTheServersLengthOfTheLookedAtPiston() {
        TestWorld world = TestWorld.create();
        BlockPos pos = world.piston(new BlockPos(1020, 64, 0), Direction.EAST, 7);
        world.moveTo(Vec3.atCenterOf(pos).add(0, 2, 0));
        world.lookAt(pos);
        assertTrue(world.client.gameRenderer.render().gui().textStrings().contains("7 / 1000  |  Crafter: configure"));
        assertEquals(7, ClientPistonLengths.get(pos));

        world.lookAt(pos.above());
        // Aiming at the block above the piston clears the HUD text.
        assertTrue(world.client.gameRenderer.render().gui().textStrings().isEmpty());
    }

    @Test
    void serverClampsLengthToCapacityAndPushLimitToOneUpToCapacity() {
        TestWorld world = TestWorld.create();
        BlockPos pos = world.piston(new BlockPos(1030, 64, 0), Direction.EAST, 4);
        world.moveTo(Vec3.atCenterOf(pos).add(0, 2, 0));
        // A length of 5000 is clamped to the capacity 1000, and a push limit of 0 is raised to 1.
        ClientPlayNetworking.send(new SetPistonConfigPayload(pos, 5000, 0, false, 0));
        assertSettings(world, pos, 1000, 1, false, 0);
        // A length of 0 is raised to 1, and a push limit of 20000 is clamped to the capacity 1000.
        ClientPlayNetworking.send(new SetPistonConfigPayload(pos, 0, 20000, false, 0));
        assertSettings(world, pos, 1, 1000, false, 0);
    }

    @Test
    void extendedPistonRefusesLengthChangesButSavesToggles() {
        TestWorld world = TestWorld.create();
        BlockPos source = world.piston(new BlockPos(1040, 64, 0), Direction.EAST, 5);
        PistonScreenOpen sourceScreen = open(world, source);
        // The source copies length 5 with riders on and pump mode 0.
        sourceScreen.press("Move riders: OFF", 0);
        sourceScreen.press("Copy settings", 0);

        BlockPos pos = world.piston(new BlockPos(1040, 64, 4), Direction.EAST, 2);
        world.set(pos.relative(Direction.WEST), Blocks.REDSTONE_BLOCK);
        world.tick(40);
        assertTrue(EmberAdjustablePistons.isExtended(world.get(pos)));
        PistonScreenOpen screen = open(world, pos);
        // The length buttons are disabled while the piston is extended.
        assertFalse(screen.button("+1", 0).active);
        // The paste carries length 5, so the length is refused. The rider toggle is still saved as
        // on, and the length stays 2.
        screen.press("Paste settings", 0);
        assertEquals(List.of(LOCKED), world.actionBar());
        assertSettings(world, pos, 2, 1000, true, 0);
        assertTrue(screenTexts(world).contains("Length: 2 / 1000"));

        // Toggles alone, with length and push limit as stored, pass without the message.
        screen.press("Water: KEEP", 0);
        assertEquals(1, world.actionBar().size());
        assertSettings(world, pos, 2, 1000, true, 4);
    }

    @Test
    void menuAndChangesNeedThePlayerWithinEightBlocks() {
        TestWorld world = TestWorld.create();
        BlockPos pos = world.piston(new BlockPos(1050, 64, 0), Direction.EAST, 4);
        // Standing 8.5 blocks above the piston centre, the menu does not open.
        world.moveTo(Vec3.atCenterOf(pos).add(0, 8.5, 0));
        world.hold(InteractionHand.MAIN_HAND, EmberAdjustablePistons.PISTON_CONFIGURATOR);
        world.lookAt(pos);
        world.client.pressUseKey();
        assertNull(world.client.screen);
        // At this distance the server refuses the payload, so the defaults of length 4, push limit
        // 1000, riders off and pump 0 stay.
        ClientPlayNetworking.send(new SetPistonConfigPayload(pos, 9, 5, true, 4));
        assertSettings(world, pos, 4, 1000, false, 0);

        // At 7.5 blocks above the centre, the same use opens the screen.
        world.moveTo(Vec3.atCenterOf(pos).add(0, 7.5, 0));
        world.client.pressUseKey();
        assertInstanceOf(PistonConfigScreen.class, world.client.screen);
    }

    /** Uses the configurator on the piston from two blocks above it. */
    private static PistonScreenOpen open(TestWorld world, BlockPos pos) {
        // The configurator is used on the piston from two blocks above it, and the result must be
        // a PistonConfigScreen.
        world.moveTo(Vec3.atCenterOf(pos).add(0, 2, 0));
        world.hold(InteractionHand.MAIN_HAND, EmberAdjustablePistons.PISTON_CONFIGURATOR);
        world.lookAt(pos);
        world.client.pressUseKey();
        return new PistonScreenOpen(assertInstanceOf(PistonConfigScreen.class, world.client.screen));
    }

    private static List<String> screenTexts(TestWorld world) {
        return world.client.gameRenderer.render().gui().textStrings();
    }

    private static void assertSettings(TestWorld world, BlockPos pos, int length, int pushLimit, boolean riders, int pump) {
        assertEquals(length, PistonLengthData.get(world.level).getLength(pos), "length");
        assertEquals(pushLimit, PistonPushLimitData.get(world.level).getLimit(pos, 1000), "push limit");
        assertEquals(riders, PistonModeData.get(world.level).isRiderEnabled(pos), "riders");
        assertEquals(pump, PistonPumpData.get(world.level).getMode(pos), "pump");
    }

    private record PistonScreenOpen(PistonConfigScreen screen) {
        /** The index-th button with the label (the length row comes before the push-limit row). */
        Button button(String label, int index) {
            // Keeps only the buttons whose label matches exactly, in the screen's child order.
            // get(index) throws if fewer buttons match.
            return screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                    .filter(button -> button.getMessage().getString().equals(label)).toList().get(index);
        }

        void press(String label, int index) {
            // Calls onPress directly, so the button's action runs without simulated mouse input.
            button(label, index).onPress();
        }
    }
}
