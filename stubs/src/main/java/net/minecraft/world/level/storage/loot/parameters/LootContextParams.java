// Stand-in for Minecraft's LootContextParams: the loot parameters the program reads.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class LootContextParams {
    public static final ContextKey<Vec3> ORIGIN = new ContextKey<>("origin");
    public static final ContextKey<BlockState> BLOCK_STATE = new ContextKey<>("block_state");

    private LootContextParams() {
    }
}
