/*
 * Lets a player mark or unmark any non-air block as a rider anchor in the level's
 * PistonRiderAnchorData and reports the result on the action bar. As with the pump tool, the
 * client pass returns SUCCESS without doing anything, and all changes happen on the server.
 */
package com.ixtero.adjustablepistons;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

public final class RiderAnchorToolItem extends Item {
    public RiderAnchorToolItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        if (!(context.getLevel() instanceof ServerLevel level)
                || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.PASS;
        }

        BlockPos pos = context.getClickedPos();
        // Air is refused with FAIL and no message. `removeMissingBlocks` would drop an anchor on
        // air anyway.
        if (level.getBlockState(pos).isAir()) return InteractionResult.FAIL;
        // The result is true when the position was newly marked and false when an existing mark
        // was removed.
        boolean enabled = PistonRiderAnchorData.get(level).toggle(pos);
        player.sendSystemMessage(Component.literal(enabled
                ? "Echo Rider Anchor enabled on this block."
                : "Echo Rider Anchor removed from this block."), true);
        return InteractionResult.SUCCESS;
    }
}
