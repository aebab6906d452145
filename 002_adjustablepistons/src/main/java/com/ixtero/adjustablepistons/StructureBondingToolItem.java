/*
 * Item that bonds the blocks inside a box chosen with two clicks on the server. The first click
 * stores a corner for that player in a per-level map; the next click takes it back out, computes
 * the inclusive box volume, rejects boxes over 10,000 positions and otherwise hands both corners
 * to PistonBondData.bondBox. A sneaking click drops any pending corner and removes bonds around
 * the clicked block through clearConnected.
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

public final class StructureBondingToolItem extends Item
{
    private static final long MAX_SELECTION_VOLUME = 10_000L;
    /**
     * Weak keys let an unloaded level's entry be collected, and each inner map holds at most one
     * pending corner per player UUID.
     */
    private static final Map<ServerLevel, Map<UUID, BlockPos>> FIRST_CORNERS = new WeakHashMap<>();

    public StructureBondingToolItem(Item.Properties properties)
    {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context)
    {
        // The client only reports success; selection state and bonding happen on the server.
        if (context.getLevel().isClientSide())
        {
            return InteractionResult.SUCCESS;
        }

        if (!(context.getLevel() instanceof ServerLevel level) || !(context.getPlayer() instanceof ServerPlayer player))
        {
            return InteractionResult.PASS;
        }

        BlockPos clicked = context.getClickedPos();
        if (player.isShiftKeyDown())
        {
            // Clearing the pending corner here means the next normal click starts a new selection.
            FIRST_CORNERS.computeIfAbsent(level, ignored -> new HashMap<>()).remove(player.getUUID());
            int removed = PistonBondData.get(level).clearConnected(clicked);
            player.sendSystemMessage(Component.literal(removed == 0
                    ? "No bonded structure was found here."
                    : "Removed Echo bonds from " + removed + " blocks."), true);
            return InteractionResult.SUCCESS;
        }

        Map<UUID, BlockPos> selections = FIRST_CORNERS.computeIfAbsent(level, ignored -> new HashMap<>());
        // remove takes the corner out whatever happens next, so a selection rejected for size must
        // be started again from the first corner.
        BlockPos first = selections.remove(player.getUUID());
        if (first == null)
        {
            selections.put(player.getUUID(), clicked.immutable());
            player.sendSystemMessage(Component.literal("Echo Bonding Tool: first corner selected. Click the opposite corner."), true);
            return InteractionResult.SUCCESS;
        }

        // Long arithmetic avoids int overflow on far-apart corners, and +1 counts both ends;
        // corners (0,0,0) and (9,4,2) give 10 * 5 * 3 = 150.
        long sizeX = Math.abs((long) clicked.getX() - first.getX()) + 1L;
        long sizeY = Math.abs((long) clicked.getY() - first.getY()) + 1L;
        long sizeZ = Math.abs((long) clicked.getZ() - first.getZ()) + 1L;
        long volume = sizeX * sizeY * sizeZ;
        // Example: a 22 by 22 by 21 box is 10,164 positions and is refused, with the pending
        // corner already gone.
        if (volume > MAX_SELECTION_VOLUME)
        {
            player.sendSystemMessage(Component.literal("That selection is " + volume
                    + " spaces. The bonding tool limit is 10,000."), true);
            return InteractionResult.FAIL;
        }

        int bonded = PistonBondData.get(level).bondBox(level, first, clicked);
        player.sendSystemMessage(Component.literal("Bonded " + bonded + " blocks into one movable structure."), true);
        return InteractionResult.SUCCESS;
    }
}
