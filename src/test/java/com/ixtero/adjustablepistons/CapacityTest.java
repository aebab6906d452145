/*
 * Checks how the high capacity upgrade on the piston item passes through placement, saved data,
 * drops and pick-block. Placing goes through useItemOn on a stone floor, which runs the item's
 * placement hook; that hook writes the capacity and clamps any stored length. Breaking and picking
 * read PistonCapacityData to decide whether the produced item is marked. The last test replaces
 * the thread context class loader so that a custom loot table JSON is read while the piston
 * breaks.
 */
package com.ixtero.adjustablepistons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CapacityTest {
    private static final BlockPos FLOOR = new BlockPos(0, 63, 0);
    /**
     * The piston always lands on top of the floor, at y 64.
     */
    private static final BlockPos PISTON = FLOOR.above();

    @Test
    void enchantedItemPlacesAPistonOfUpgradedCapacityAndAPlainItemResetsIt() {
        TestWorld world = TestWorld.create();
        // The marked stack places the piston and records UPGRADED_PUSH_LIMIT as the capacity for
        // this spot.
        place(world, upgraded(world));
        assertTrue(world.get(PISTON).is(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON));
        assertEquals(EmberAdjustablePistons.UPGRADED_PUSH_LIMIT, PistonCapacityData.get(world.level).getLimit(PISTON));

        // Stores a length of 1500, which is only kept because this piston has the upgraded
        // capacity.
        PistonLengthData.get(world.level).setLength(PISTON, 1500, EmberAdjustablePistons.UPGRADED_PUSH_LIMIT);

        // The broken piston's capacity and length are still stored for the spot; a plain piston placed there
        // takes over neither beyond its own capacity.
        world.player.gameMode.destroyBlock(PISTON);
        // Breaking the block leaves the saved capacity for the spot in place.
        assertEquals(EmberAdjustablePistons.UPGRADED_PUSH_LIMIT, PistonCapacityData.get(world.level).getLimit(PISTON));
        place(world, new ItemStack(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON_ITEM));
        assertTrue(world.get(PISTON).is(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON));
        // The plain placement overwrites the capacity, and the stored 1500 is clamped down to
        // DEFAULT_PUSH_LIMIT.
        assertEquals(EmberAdjustablePistons.DEFAULT_PUSH_LIMIT, PistonCapacityData.get(world.level).getLimit(PISTON));
        assertEquals(EmberAdjustablePistons.DEFAULT_PUSH_LIMIT, PistonLengthData.get(world.level).getLength(PISTON));
    }

    @Test
    void upgradedPistonDropsAndPicksAMarkedItemAndAPlainOneStaysPlain() {
        TestWorld world = TestWorld.create();
        place(world, upgraded(world));
        // On the server level with includeData set, the picked stack carries the upgrade mark.
        ItemStack picked = world.get(PISTON).getCloneItemStack(world.level, PISTON, true);
        assertTrue(PistonCapacityData.isUpgraded(picked));
        // The client has no saved data, so its pick is plain.
        assertFalse(PistonCapacityData.isUpgraded(world.get(PISTON).getCloneItemStack(world.client.level, PISTON, true)));
        // destroyBlock returns the drops, so the test can check that there is one item and that it
        // is marked.
        List<ItemStack> drops = world.player.gameMode.destroyBlock(PISTON);
        assertEquals(1, drops.size());
        assertTrue(drops.getFirst().is(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON_ITEM));
        assertTrue(PistonCapacityData.isUpgraded(drops.getFirst()));

        // The marked drop places an upgraded piston again.
        place(world, drops.getFirst());
        assertEquals(EmberAdjustablePistons.UPGRADED_PUSH_LIMIT, PistonCapacityData.get(world.level).getLimit(PISTON));

        // A plain piston built by the helper gives an unmarked pick and an unmarked drop.
        BlockPos plain = world.piston(new BlockPos(5, 64, 0), Direction.UP, 1);
        assertFalse(PistonCapacityData.isUpgraded(world.get(plain).getCloneItemStack(world.level, plain, true)));
        drops = world.player.gameMode.destroyBlock(plain);
        assertTrue(drops.getFirst().is(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON_ITEM));
        assertFalse(PistonCapacityData.isUpgraded(drops.getFirst()));

        // A route marker at the same spot drops only its own item. This shows the drop handling
        // does not add a piston item to other blocks.
        world.set(plain, EmberAdjustablePistons.AIR_ROUTE_MARKER);
        drops = world.player.gameMode.destroyBlock(plain);
        assertEquals(List.of(EmberAdjustablePistons.AIR_ROUTE_MARKER_ITEM), drops.stream().map(ItemStack::getItem).toList());
    }

    @Test
    void onlyThePistonsOwnItemAmongTheDropsIsMarked() {
        TestWorld world = TestWorld.create();
        place(world, upgraded(world));
        // A data pack whose piston loot table also drops a route marker.
        String table = "data/ember_adjustable_pistons/loot_table/blocks/adjustable_sticky_piston.json";
        // The pool lists the marker first and the piston second. The index checks below depend on
        // this order.
        String json = "{\"type\":\"minecraft:block\",\"pools\":[{\"rolls\":1,\"entries\":["
                + "{\"type\":\"minecraft:item\",\"name\":\"ember_adjustable_pistons:air_route_marker\"},"
                + "{\"type\":\"minecraft:item\",\"name\":\"ember_adjustable_pistons:adjustable_sticky_piston\"}]}]}";
        Thread thread = Thread.currentThread();
        // The original loader is kept so the finally block can restore it even if destroyBlock
        // throws. Otherwise later tests would still see the custom table.
        ClassLoader original = thread.getContextClassLoader();
        thread.setContextClassLoader(new ClassLoader(original) {
            @Override
            public InputStream getResourceAsStream(String name) {
                // Only the exact table path is served from the JSON string. Every other resource
                // goes to the original loader.
                return name.equals(table) ? new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)) : super.getResourceAsStream(name);
            }
        });
        List<ItemStack> drops;
        try {
            drops = world.player.gameMode.destroyBlock(PISTON);
        } finally {
            thread.setContextClassLoader(original);
        }
        // Both entries drop, but only the piston item carries the mark; the marker item at index 0
        // stays plain.
        assertEquals(2, drops.size());
        assertTrue(drops.get(0).is(EmberAdjustablePistons.AIR_ROUTE_MARKER_ITEM));
        assertFalse(PistonCapacityData.isUpgraded(drops.get(0)));
        assertTrue(drops.get(1).is(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON_ITEM));
        assertTrue(PistonCapacityData.isUpgraded(drops.get(1)));
    }

    private static ItemStack upgraded(TestWorld world) {
        ItemStack stack = new ItemStack(EmberAdjustablePistons.ADJUSTABLE_STICKY_PISTON_ITEM);
        // Marks the stack so that PistonCapacityData.isUpgraded reports it as upgraded.
        PistonCapacityData.applyUpgrade(world.level, stack);
        return stack;
    }

    /** The player places the stack on the top of a stone floor, so the piston lands at PISTON. */
    private static void place(TestWorld world, ItemStack stack) {
        // The floor is set on every call, so the use always hits a solid top face.
        world.set(FLOOR, Blocks.STONE);
        world.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The hit targets the floor with face UP, so the item is placed one block above it, at
        // PISTON.
        world.player.gameMode.useItemOn(InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(FLOOR), Direction.UP, FLOOR, false));
    }
}
