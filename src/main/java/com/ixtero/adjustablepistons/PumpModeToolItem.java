/*
 * Handles the item's use on a block on the server side only. The client pass returns SUCCESS
 * without touching any data. The server checks that the clicked block is an adjustable piston,
 * flips that position in PistonPumpData and reports the new state to the player.
 */
package com.ixtero.adjustablepistons;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Item that toggles pump mode on an adjustable piston; the message says whether fluids move with the
 * piston or stay in place.
 */
public final class PumpModeToolItem extends Item {
    public PumpModeToolItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The toggle and the message happen only in the server pass, so the client never changes
        // pump state.
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        // PASS when the level is not a server level or the user is not a server player, for
        // example when no player is present.
        if (!(context.getLevel() instanceof ServerLevel level)
                || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.PASS;
        }

        BlockState state = level.getBlockState(context.getClickedPos());
        if (!EmberAdjustablePistons.isAdjustablePiston(state)) {
            // The true flag sends the text to the action bar instead of chat; FAIL ends the use
            // without touching pump data.
            player.sendSystemMessage(Component.literal("Use the Echo Pump Tool on an Echo Piston."), true);
            return InteractionResult.FAIL;
        }

        // The returned flag selects the message: true is reported as pump mode enabled.
        boolean enabled = PistonPumpData.get(level).toggle(context.getClickedPos());
        player.sendSystemMessage(Component.literal(enabled
                ? "Echo pump mode enabled: fluids move with the piston."
                : "Echo pump mode disabled: fluids are preserved in place."), true);
        return InteractionResult.SUCCESS;
    }
}
