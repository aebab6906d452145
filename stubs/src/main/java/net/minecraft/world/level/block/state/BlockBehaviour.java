// Stand-in for Minecraft's BlockBehaviour: block properties and the overridable behaviour of a block, plus the state base class.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.EntityBlock;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /**
     * The factory is never used; Minecraft's simpleCodec builds the block from decoded properties
     * with it.
     */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return MapCodec.of(() -> "simple block codec");
    }

    public abstract Item asItem();

    public float defaultDestroyTime() {
        return properties.destroyTime;
    }

    /**
     * Without an id this gives the class's simple name; Minecraft fails when a block's id was
     * never set.
     */
    public String getDescriptionId() {
        return properties.id == null ? getClass().getSimpleName()
                : "block." + properties.id.location().getNamespace() + "." + properties.id.location().getPath();
    }

    /**
     * Minecraft's codec() is abstract; here it has a default body.
     */
    protected MapCodec<? extends Block> codec() {
        return MapCodec.of(() -> getClass().getSimpleName());
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? getShape(state, level, pos, context) : Shapes.empty();
    }

    /**
     * Gives the full shape; Minecraft's base method gives an empty shape, which blocks override.
     */
    protected VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getShape(state, level, pos, CollisionContext.empty());
    }

    /** Drops come from the block's loot table, data/<namespace>/loot_table/blocks/<path>.json. */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // The params are ignored; Minecraft rolls the table with the context they carry, such as
        // the tool and position.
        if (properties.noLootTable || properties.id == null) {
            return List.of();
        }
        return LootTable.forBlock(properties.id.location()).getRandomItems();
    }

    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        return new ItemStack(asItem());
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected boolean canBeReplaced(BlockState state) {
        return properties.replaceable || properties.isAir;
    }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
                                   boolean movedByPiston) {
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /** Turns every direction-valued property and the axis; vertical directions stay. */
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Minecraft's base rotate returns the state unchanged, and blocks such as logs and pistons
        // override it; here every block turns generically.
        BlockState rotated = state;
        for (Map.Entry<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
            rotated = rotateValue(rotated, entry.getKey(), rotation);
        }
        return rotated;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> BlockState rotateValue(BlockState state,
            net.minecraft.world.level.block.state.properties.Property<T> property, Rotation rotation) {
        T value = state.getValue(property);
        Object turned = value;
        if (value instanceof Direction direction) {
            turned = rotation.rotate(direction);
        } else if (value instanceof Direction.Axis axis && axis != Direction.Axis.Y
                && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90)) {
            turned = axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
        }
        return property.getPossibleValues().contains(turned) ? state.setValue(property, (T) turned) : state;
    }

    /** The settings a block is built from. */
    public static class Properties {
        ResourceKey<Block> id;
        boolean hasCollision = true;
        boolean canOcclude = true;
        float destroyTime;
        float explosionResistance;
        PushReaction pushReaction = PushReaction.NORMAL;
        boolean replaceable;
        boolean isAir;
        boolean noLootTable;

        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties source = block.properties;
            Properties copy = new Properties();
            copy.hasCollision = source.hasCollision;
            copy.canOcclude = source.canOcclude;
            copy.destroyTime = source.destroyTime;
            copy.explosionResistance = source.explosionResistance;
            copy.pushReaction = source.pushReaction;
            copy.replaceable = source.replaceable;
            copy.isAir = source.isAir;
            copy.noLootTable = source.noLootTable;
            return copy;
        }

        public Properties setId(ResourceKey<Block> key) {
            this.id = key;
            return this;
        }

        public Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties noLootTable() {
            this.noLootTable = true;
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties pushReaction(PushReaction reaction) {
            this.pushReaction = reaction;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }
    }

    /** What every block state can answer; it forwards to the owning block's behaviour. */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState asState();

        public Block getBlock() {
            return owner;
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean isAir() {
            return owner.properties.isAir;
        }

        public boolean canBeReplaced() {
            return owner.canBeReplaced(asState());
        }

        public FluidState getFluidState() {
            return owner.getFluidState(asState());
        }

        public PushReaction getPistonPushReaction() {
            return owner.properties.pushReaction;
        }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return owner.properties.destroyTime;
        }

        public boolean hasBlockEntity() {
            return owner instanceof EntityBlock;
        }

        public BlockState rotate(Rotation rotation) {
            return owner.rotate(asState(), rotation);
        }

        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getSignal(asState(), level, pos, direction);
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return owner.getShape(asState(), level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return owner.getCollisionShape(asState(), level, pos, CollisionContext.empty());
        }

        public List<ItemStack> getDrops(LootParams.Builder params) {
            return owner.getDrops(asState(), params);
        }

        public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, boolean includeData) {
            return owner.getCloneItemStack(level, pos, asState(), includeData);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
                                          boolean movedByPiston) {
            owner.neighborChanged(asState(), level, pos, neighborBlock, neighborPos, movedByPiston);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace(asState(), level, pos, oldState, movedByPiston);
        }
    }
}
