package com.ixtero.adjustablepistons;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Item of the adjustable sticky piston. A stack with the high capacity enchantment places a piston
 * whose capacity is UPGRADED_PUSH_LIMIT; a plain stack places one of the default capacity.
 */
public final class AdjustablePistonItem extends BlockItem {
    public AdjustablePistonItem(Block block, Properties properties) {
        super(block, properties);
    }

    /**
     * Called when the block is placed, with the stack it came from. On a client level nothing is
     * saved and false comes back. On the server the result is true only for an upgraded stack.
     */
    @Override
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, Player player, ItemStack stack, BlockState state) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        boolean upgraded = PistonCapacityData.isUpgraded(stack);
        // Written either way, so a capacity left behind by a piston broken at this spot never
        // carries over to a plain one; a length stored there is kept within the new capacity.
        int capacity = upgraded ? EmberAdjustablePistons.UPGRADED_PUSH_LIMIT : EmberAdjustablePistons.DEFAULT_PUSH_LIMIT;
        PistonCapacityData.get(serverLevel).setLimit(pos, capacity);
        PistonLengthData lengths = PistonLengthData.get(serverLevel);
        // Example: a length of 5000 left at this spot is saved again with 1000 as its maximum when
        // a plain piston is placed.
        lengths.setLength(pos, lengths.getLength(pos), capacity);
        return upgraded;
    }
}
