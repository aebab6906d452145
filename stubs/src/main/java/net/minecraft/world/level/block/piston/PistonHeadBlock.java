// Stand-in for Minecraft's PistonHeadBlock: the one-block head of a vanilla piston.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class PistonHeadBlock extends DirectionalBlock {
    public PistonHeadBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only FACING; Minecraft's head also has TYPE and SHORT.
        builder.add(FACING);
    }
}
