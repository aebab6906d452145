/*
 * Defines the block at the tip of a long piston arm. Its state holds a facing, an animation stage
 * from 1 to 3 and a waterlogged flag. Its shape joins a 4 pixel plate on the facing side to the
 * same bar that LongPistonPoleBlock uses for that axis. The head reports still water whenever
 * WATERLOGGED is set, and it yields no drop and no pick item.
 */
package com.ixtero.adjustablepistons;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Tip of a long piston arm, facing the direction it pushes. STAGE 1..3 is the step of the head
 * animation. It drops nothing and cannot be pick-cloned.
 */
public final class LongPistonHeadBlock extends Block {
    /**
     * This is the vanilla six-way FACING property, so all six directions can occur, and the shape
     * switch below handles each of them.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    /**
     * Only the values 1, 2 and 3 are valid here. The default state uses 3, and setValue rejects
     * any value outside this range.
     */
    public static final IntegerProperty STAGE = IntegerProperty.create("stage", 1, 3);
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    private static final MapCodec<LongPistonHeadBlock> CODEC = simpleCodec(LongPistonHeadBlock::new);

    public LongPistonHeadBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts from an arbitrary state and fixes all three properties, so the default does not
        // depend on the order in which the properties were declared.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.UP)
                .setValue(STAGE, 3)
                .setValue(WATERLOGGED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property set in the constructor must be registered here, because setValue throws
        // for a property the state definition does not hold.
        builder.add(FACING, STAGE, WATERLOGGED);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A waterlogged head reports a non-falling water source, so it holds and spreads water
        // like a placed source. Otherwise it reports the block's usual fluid.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    /**
     * A 4 pixel plate on the pushing face, joined to the arm by a bar.
     */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The plate fills the 4 pixels nearest the pushing face. For example, EAST gives x 12 to
        // 16 across the full y and z. Because all six Direction values are covered, the switch
        // needs no default.
        VoxelShape plate = switch (state.getValue(FACING)) {
            case DOWN -> Block.box(0.0, 0.0, 0.0, 16.0, 4.0, 16.0);
            case UP -> Block.box(0.0, 12.0, 0.0, 16.0, 16.0, 16.0);
            case NORTH -> Block.box(0.0, 0.0, 0.0, 16.0, 16.0, 4.0);
            case SOUTH -> Block.box(0.0, 0.0, 12.0, 16.0, 16.0, 16.0);
            case WEST -> Block.box(0.0, 0.0, 0.0, 4.0, 16.0, 16.0);
            case EAST -> Block.box(12.0, 0.0, 0.0, 16.0, 16.0, 16.0);
        };
        // The union adds the bar along the facing axis. For EAST this is the X bar at x 0 to 16, y
        // 4 to 6, z 7 to 9, which passes through the plate and meets the bar of the next pole cell
        // at the shared face.
        return Shapes.or(plate, LongPistonPoleBlock.barAlong(state.getValue(FACING).getAxis()));
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // Returns an empty list no matter what the loot table says, so breaking a head never gives
        // an item.
        return List.of();
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // An empty stack means the pick-block key gives nothing when the player aims at a head.
        return ItemStack.EMPTY;
    }
}
