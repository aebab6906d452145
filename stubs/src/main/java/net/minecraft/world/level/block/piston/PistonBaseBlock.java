// Stand-in for Minecraft's PistonBaseBlock: a one-cell piston that extends when powered and retracts, pulling if sticky, when not.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.Vec3;

public class PistonBaseBlock extends DirectionalBlock {
    public static final BooleanProperty EXTENDED = BlockStateProperties.EXTENDED;

    private final boolean isSticky;

    public PistonBaseBlock(boolean isSticky, Properties properties) {
        super(properties);
        this.isSticky = isSticky;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(EXTENDED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, EXTENDED);
    }

    /** Faces away from the player who places it. */
    @Override
    public BlockState getStateForPlacement(UseOnContext context) {
        if (context.getPlayer() == null) {
            return defaultBlockState();
        }
        Vec3 view = context.getPlayer().getViewVector(1.0F);
        Direction looking = Direction.getApproximateNearest((float) view.x, (float) view.y, (float) view.z);
        return defaultBlockState().setValue(FACING, looking.getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (!level.isClientSide()) {
            checkIfExtend(level, pos, state);
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
                                   boolean movedByPiston) {
        if (!level.isClientSide()) {
            checkIfExtend(level, pos, state);
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (!oldState.is(state.getBlock()) && !level.isClientSide()) {
            checkIfExtend(level, pos, state);
        }
    }

    /**
     * Moves the blocks at once in this call; Minecraft schedules a block event and animates the
     * move over several ticks through moving-piston block entities, which also push entities.
     */
    private void checkIfExtend(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        boolean powered = getNeighborSignal(level, pos, facing);
        if (powered && !state.getValue(EXTENDED)) {
            PistonStructureResolver resolver = new PistonStructureResolver(level, pos, facing, true);
            if (resolver.resolve()) {
                moveBlocks(level, resolver);
                level.setBlock(pos, state.setValue(EXTENDED, true), Block.UPDATE_ALL);
                level.setBlock(pos.relative(facing), Blocks.PISTON_HEAD.defaultBlockState().setValue(FACING, facing), Block.UPDATE_ALL);
            }
        } else if (!powered && state.getValue(EXTENDED)) {
            level.setBlock(pos, state.setValue(EXTENDED, false), Block.UPDATE_ALL);
            if (level.getBlockState(pos.relative(facing)).is(Blocks.PISTON_HEAD)) {
                level.setBlock(pos.relative(facing), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            if (isSticky) {
                PistonStructureResolver resolver = new PistonStructureResolver(level, pos, facing, false);
                if (resolver.resolve()) {
                    moveBlocks(level, resolver);
                }
            }
        }
    }

    /** Clears what breaks, then moves every block of the line one cell, farthest first. */
    private static void moveBlocks(Level level, PistonStructureResolver resolver) {
        // Broken blocks just become air, with no drops, where Minecraft drops their items.
        for (BlockPos destroyed : resolver.getToDestroy()) {
            level.setBlock(destroyed, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        List<BlockPos> sources = new ArrayList<>(resolver.getToPush());
        List<BlockState> states = new ArrayList<>();
        for (BlockPos source : sources) {
            states.add(level.getBlockState(source));
        }
        for (BlockPos source : sources) {
            level.setBlock(source, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        for (int i = sources.size() - 1; i >= 0; i--) {
            level.setBlock(sources.get(i).relative(resolver.getPushDirection()), states.get(i), Block.UPDATE_ALL);
        }
    }

    /** Powered from any side but the front, or through the cell above it. */
    private static boolean getNeighborSignal(Level level, BlockPos pos, Direction facing) {
        for (Direction side : Direction.values()) {
            if (side != facing && level.hasSignal(pos.relative(side), side)) {
                return true;
            }
        }
        BlockPos above = pos.above();
        for (Direction side : Direction.values()) {
            if (side != Direction.DOWN && level.hasSignal(above.relative(side), side)) {
                return true;
            }
        }
        return false;
    }
}
