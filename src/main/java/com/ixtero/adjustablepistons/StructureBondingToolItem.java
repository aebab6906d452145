/*
 * A tool item that ties together the blocks in a box into one rigid structure with two clicks,
 * remembering the first corner per player and per level until the second click. The first click
 * stores the corner; the second consumes it and calls PistonBondData.bondBox with both corners; a
 * sneaking click drops any pending corner and calls clearConnected on the clicked block. Each
 * outcome is reported to the player as a system message. Pending corners live only in memory and
 * are not saved with the world.
 */
package com.ixtero.adjustablepistons;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/** Bonds the box between two selected opposite corners; sneaking clears a bonded structure. */
public final class StructureBondingToolItem extends Item {
    /**
     * Keyed weakly by level so that entries for levels that are no longer referenced can be
     * garbage-collected; the inner map holds each player's pending first corner.
     */
    private static final Map<ServerLevel, Map<UUID, BlockPos>> FIRST_CORNERS = new WeakHashMap<>();

    public StructureBondingToolItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // On the client the use simply succeeds; all selection and bonding happens on the server.
        if (context.getLevel().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(context.getLevel() instanceof ServerLevel level) || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.PASS;
        }

        BlockPos clicked = context.getClickedPos();
        if (player.isShiftKeyDown()) {
            FIRST_CORNERS.computeIfAbsent(level, ignored -> new HashMap<>()).remove(player.getUUID());
            int removed = PistonBondData.get(level).clearConnected(clicked);
            player.sendSystemMessage(Component.literal(removed == 0
                    ? "No bonded structure was found here."
                    : "Removed Echo bonds from " + removed + " blocks."), true);
            return InteractionResult.SUCCESS;
        }

        Map<UUID, BlockPos> selections = FIRST_CORNERS.computeIfAbsent(level, ignored -> new HashMap<>());
        // The pending corner is removed before bonding, so the click after a completed bond starts
        // a new selection.
        BlockPos first = selections.remove(player.getUUID());
        if (first == null) {
            // Stored as an immutable copy, since the clicked position may be a mutable instance.
            selections.put(player.getUUID(), clicked.immutable());
            player.sendSystemMessage(Component.literal("Echo Structure Linker: first corner selected. Click the opposite corner."), true);
            return InteractionResult.SUCCESS;
        }

        int bonded = PistonBondData.get(level).bondBox(level, first, clicked);
        player.sendSystemMessage(Component.literal("Linked exactly " + bonded + " blocks as one rigid structure."), true);
        return InteractionResult.SUCCESS;
    }
}
