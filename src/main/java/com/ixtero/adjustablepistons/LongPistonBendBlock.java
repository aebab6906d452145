/*
 * Block for a corner in a long piston arm. Its ORIENTATION value names two directions, and its
 * shape is the union of two thin arms running from the block's centre toward those faces. It drops
 * nothing and has no pick-block item. The same shape serves as outline, interaction and collision
 * shape.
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class LongPistonBendBlock extends Block {
	/**
	 * Each BendOrientation supplies first() and second(), the two faces the bend connects.
	 */
	public static final EnumProperty<BendOrientation> ORIENTATION = EnumProperty.create("orientation", BendOrientation.class);
	private static final MapCodec<LongPistonBendBlock> CODEC = simpleCodec(LongPistonBendBlock::new);

	public LongPistonBendBlock(final BlockBehaviour.Properties properties) {
		super(properties);
		// States start as NORTH_UP until the placing code sets another orientation.
		this.registerDefaultState(this.stateDefinition.any().setValue(ORIENTATION, BendOrientation.NORTH_UP));
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(ORIENTATION);
	}

	@Override
	protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
		return shapeFor(state);
	}

	@Override
	protected VoxelShape getInteractionShape(final BlockState state, final BlockGetter level, final BlockPos pos) {
		return shapeFor(state);
	}

	/**
	 * Collision uses the same thin shape, so entities touch only the arm and not the whole block
	 * cell.
	 */
	@Override
	protected VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
		return shapeFor(state);
	}

	@Override
	protected List<ItemStack> getDrops(final BlockState state, final LootParams.Builder params) {
		return List.of();
	}

	@Override
	protected ItemStack getCloneItemStack(final LevelReader level, final BlockPos pos, final BlockState state, final boolean includeData) {
		return ItemStack.EMPTY;
	}

	/**
	 * Example: with first() NORTH and second() UP, the result is box (7,4,0)-(9,6,8) joined with
	 * (7,4,7)-(9,16,9), an L from the north face up to the top.
	 */
	private static VoxelShape shapeFor(final BlockState state) {
		final BendOrientation orientation = state.getValue(ORIENTATION);
		return Shapes.or(armFor(orientation.first()), armFor(orientation.second()));
	}

	/**
	 * Each arm is 2 pixels thick, at x or z 7 to 9. Horizontal arms run from the centre (8) to the
	 * face and sit at y 4 to 6. DOWN spans y 0 to 6 and UP spans y 4 to 16, so vertical arms
	 * overlap the horizontal ones at y 4 to 6. The switch covers all six directions.
	 */
	private static VoxelShape armFor(final Direction direction) {
		return switch (direction) {
			case NORTH -> Block.box(7.0, 4.0, 0.0, 9.0, 6.0, 8.0);
			case SOUTH -> Block.box(7.0, 4.0, 8.0, 9.0, 6.0, 16.0);
			case WEST -> Block.box(0.0, 4.0, 7.0, 8.0, 6.0, 9.0);
			case EAST -> Block.box(8.0, 4.0, 7.0, 16.0, 6.0, 9.0);
			case DOWN -> Block.box(7.0, 0.0, 7.0, 9.0, 6.0, 9.0);
			case UP -> Block.box(7.0, 4.0, 7.0, 9.0, 16.0, 9.0);
		};
	}
}
