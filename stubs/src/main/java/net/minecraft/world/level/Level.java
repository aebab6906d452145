// Stand-in for Minecraft's Level: blocks by position, block entities, entities, signals, time and neighbour updates.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelReader {
    /** Everything a level holds; a client level shares the server level's contents. */
    public static final class Contents {
        final Map<Long, BlockState> blocks = new HashMap<>();
        final Map<Long, BlockEntity> blockEntities = new HashMap<>();
        final Map<UUID, Entity> entities = new LinkedHashMap<>();
        final RegistryAccess registryAccess = RegistryAccess.fromDataPacks();
        long gameTime;

        public Contents() {
        }
    }

    /** A neighbour update waiting while another one runs, so updates never nest. */
    private record NeighborUpdate(BlockPos pos, Block source, BlockPos sourcePos) {
    }

    protected final Contents contents;
    private final Deque<NeighborUpdate> pendingUpdates = new ArrayDeque<>();
    private boolean updatingNeighbors;

    protected Level(Contents contents) {
        this.contents = contents;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = contents.blocks.get(pos.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /**
     * Stores the state. Flag 1 notifies the six neighbours; a changed block gets onPlace and loses
     * or gains its block entity.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // No height check here; Minecraft refuses positions outside the build height and returns
        // false.
        BlockPos fixed = pos.immutable();
        BlockState old = getBlockState(fixed);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            contents.blocks.remove(fixed.asLong());
        } else {
            contents.blocks.put(fixed.asLong(), state);
        }
        if (!old.is(state.getBlock())) {
            contents.blockEntities.remove(fixed.asLong());
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity blockEntity = entityBlock.newBlockEntity(fixed, state);
                blockEntity.setLevel(this);
                contents.blockEntities.put(fixed.asLong(), blockEntity);
            }
            // Only when the block changes here; Minecraft calls onPlace on any state change.
            state.onPlace(this, fixed, old, false);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            for (Direction direction : Direction.values()) {
                pendingUpdates.add(new NeighborUpdate(fixed.relative(direction), state.getBlock(), fixed));
            }
            runNeighborUpdates();
        }
        return true;
    }

    private void runNeighborUpdates() {
        if (updatingNeighbors) {
            return;
        }
        updatingNeighbors = true;
        try {
            while (!pendingUpdates.isEmpty()) {
                NeighborUpdate update = pendingUpdates.removeFirst();
                getBlockState(update.pos()).handleNeighborChanged(this, update.pos(), update.source(), update.sourcePos(), false);
            }
        } finally {
            updatingNeighbors = false;
        }
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return contents.blockEntities.get(pos.asLong());
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        contents.blockEntities.put(blockEntity.getBlockPos().asLong(), blockEntity);
    }

    /** The strongest direct signal a block at pos sends in the given direction is above zero. */
    public boolean hasSignal(BlockPos pos, Direction direction) {
        // Power carried through a solid block is not seen here, unlike Minecraft, which counts it.
        return getBlockState(pos).getSignal(this, pos, direction) > 0;
    }

    /** A signal reaches pos from any of its six neighbours. */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (hasSignal(pos.relative(direction), direction)) {
                return true;
            }
        }
        return false;
    }

    /** The stored block states by packed position, for saving and loading the level. */
    protected Map<Long, BlockState> blockStates() {
        return contents.blocks;
    }

    protected void advanceGameTime() {
        contents.gameTime++;
    }

    public long getGameTime() {
        return contents.gameTime;
    }

    public RegistryAccess registryAccess() {
        return contents.registryAccess;
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || contents.entities.containsKey(entity.getUUID())) {
            return false;
        }
        contents.entities.put(entity.getUUID(), entity);
        return true;
    }

    public Entity getEntity(UUID id) {
        return contents.entities.get(id);
    }

    public List<Entity> getAllEntities() {
        return List.copyOf(contents.entities.values());
    }

    /** Entities other than except whose box meets the area and that pass the test. */
    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : contents.entities.values()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(area) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    /** Removes a discarded entity from the level. */
    public void removeEntity(Entity entity) {
        contents.entities.remove(entity.getUUID(), entity);
    }

    /** Nothing is heard in the stand-in game: sounds are dropped. */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }
}
