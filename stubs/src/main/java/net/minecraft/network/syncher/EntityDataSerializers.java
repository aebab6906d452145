// Stand-in for Minecraft's EntityDataSerializers: the value kinds the program syncs.
package net.minecraft.network.syncher;

import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionfc;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<BlockState> BLOCK_STATE = EntityDataSerializer.named("block_state");
    public static final EntityDataSerializer<Quaternionfc> QUATERNION = EntityDataSerializer.named("quaternion");

    private EntityDataSerializers() {
    }
}
