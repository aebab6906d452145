// Stand-in for Minecraft's ChainBlock.
package net.minecraft.world.level.block;

/**
 * Has no WATERLOGGED property or thin shape, unlike Minecraft's ChainBlock.
 */
public class ChainBlock extends RotatedPillarBlock {
    public ChainBlock(Properties properties) {
        super(properties);
    }
}
