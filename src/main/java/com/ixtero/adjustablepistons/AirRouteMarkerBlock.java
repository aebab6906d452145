package com.ixtero.adjustablepistons;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Invisible-to-collision marker that turns a long piston's route. Only a player's break forgets it
 * from the saved routes; the controller replacing it with an arm part does not.
 */
public final class AirRouteMarkerBlock extends Block {
    public AirRouteMarkerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Runs only when a player breaks the block, before it goes. The client has no saved data, so
     * only the server forgets the marker. The super call still runs on both sides.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (level instanceof ServerLevel serverLevel) {
            PistonRouteData.get(serverLevel).forgetMarker(pos);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
