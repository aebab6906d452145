/*
 * Defines the straight segment of a long piston arm. Its state holds a facing and a waterlogged
 * flag, and its shape is a thin bar along the facing's axis. The static barAlong is also used by
 * LongPistonHeadBlock, so heads and poles share one bar per axis. Poles report still water when
 * waterlogged, and like heads they yield no drop and no pick item.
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
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Straight piece of a long piston arm, also used as the base connector. FACING is the direction of
 * travel through the cell. It drops nothing and cannot be pick-cloned.
 */
public final class LongPistonPoleBlock extends Block {
    /**
     * This is the vanilla six-way FACING property. Opposite facings such as NORTH and SOUTH differ
     * only in state, not in shape.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    private static final MapCodec<LongPistonPoleBlock> CODEC = simpleCodec(LongPistonPoleBlock::new);

    public LongPistonPoleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is an upward, dry pole. Both properties must also be added in
        // createBlockStateDefinition for these setValue calls to succeed.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.UP).setValue(WATERLOGGED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, WATERLOGGED);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // When waterlogged, the pole reports a non-falling water source. Otherwise it reports the
        // block's usual fluid.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The shape depends only on the axis, so the two opposite facings of one axis share a
        // single bar.
        return barAlong(state.getValue(FACING).getAxis());
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        return List.of();
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        return ItemStack.EMPTY;
    }

    /**
     * A 2x2 pixel bar through the whole cell, at the same height band as the bend's bars.
     */
    static VoxelShape barAlong(Direction.Axis axis) {
        // Each bar spans all 16 pixels along its axis, so bars in neighbouring cells meet at the
        // shared face. The switch covers X, Y and Z, so it needs no default.
        return switch (axis) {
            // The X bar is centred in z at 7 to 9 but raised to y 4 to 6, not centred at 7 to 9.
            case X -> Block.box(0.0, 4.0, 7.0, 16.0, 6.0, 9.0);
            case Y -> Block.box(7.0, 0.0, 7.0, 9.0, 16.0, 9.0);
            // The Z bar uses the same y 4 to 6 band as the X bar, so a horizontal turn between the
            // two lines up.
            case Z -> Block.box(7.0, 4.0, 0.0, 9.0, 6.0, 16.0);
        };
    }
}
