/*
 * Entity that carries a block state and a visual rotation as synced entity data, so each client
 * tracking it receives both values. It ignores physics, refuses all damage and is never written to
 * disk, so it exists only while the server keeps it in the world.
 */
package com.ixtero.adjustablepistons;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;

public final class MovingPistonBlockEntity extends Entity {

    private static final EntityDataAccessor<BlockState> BLOCK_STATE =
            SynchedEntityData.defineId(MovingPistonBlockEntity.class, EntityDataSerializers.BLOCK_STATE);

    private static final EntityDataAccessor<Quaternionfc> VISUAL_ROTATION =
            SynchedEntityData.defineId(MovingPistonBlockEntity.class, EntityDataSerializers.QUATERNION);

    public MovingPistonBlockEntity(
            EntityType<? extends MovingPistonBlockEntity> type,
            Level level
    ) {
        super(type, level);
        // With noPhysics set, movement skips block collision, so the entity can pass through
        // terrain along its path.
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Until a setter runs, it holds air with an identity rotation.
        builder.define(BLOCK_STATE, Blocks.AIR.defaultBlockState());
        builder.define(VISUAL_ROTATION, new Quaternionf());
    }

    public BlockState blockState() {
        return entityData.get(BLOCK_STATE);
    }

    public void setBlockState(BlockState state) {
        entityData.set(BLOCK_STATE, state);
    }

    public Quaternionfc visualRotation() {
        return entityData.get(VISUAL_ROTATION);
    }

    public void setVisualRotation(Quaternionfc rotation) {
        // Stores a fresh copy, so a caller that later mutates its own quaternion cannot change the
        // synced value without calling this setter again.
        entityData.set(VISUAL_ROTATION, new Quaternionf(rotation));
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    public boolean hurtServer(
            ServerLevel level,
            DamageSource damageSource,
            float amount
    ) {
        // Returning false for every source means nothing can damage or kill it.
        return false;
    }

    /**
     * Both save hooks are empty because shouldBeSaved returns false and the entity type is built
     * with noSave.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
