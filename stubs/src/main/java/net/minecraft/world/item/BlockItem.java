// Stand-in for Minecraft's BlockItem: places its block against the clicked face.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        Item.bindBlock(block, this);
    }

    public Block getBlock() {
        return block;
    }

    /** Places into the clicked cell if it can be replaced, else into the cell in front of the clicked face. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = level.getBlockState(context.getClickedPos()).canBeReplaced()
                ? context.getClickedPos() : context.getClickedPos().relative(context.getClickedFace());
        if (!level.getBlockState(pos).canBeReplaced()) {
            return InteractionResult.FAIL;
        }
        // Minecraft also shrinks the stack, plays a sound and fails on a null placement state.
        BlockState state = block.getStateForPlacement(context);
        level.setBlock(pos, state, Block.UPDATE_ALL);
        updateCustomBlockEntityTag(pos, level, context.getPlayer(), context.getItemInHand(), state);
        block.setPlacedBy(level, pos, state, context.getPlayer(), context.getItemInHand());
        return InteractionResult.SUCCESS;
    }

    /** Lets an item carry its own data onto the placed block; true when something was written. */
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, Player player, ItemStack stack, BlockState state) {
        return false;
    }
}
