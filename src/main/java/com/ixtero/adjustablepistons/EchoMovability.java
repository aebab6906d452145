package com.ixtero.adjustablepistons;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/**
 * Which blocks the arm may move, by the piston rules that depend on the state alone. Pistons, arm
 * parts and markers are refused by the controller before this is asked; block entities travel with
 * their data.
 */
public final class EchoMovability {
    private EchoMovability() {
    }

    /**
     * Air is never moved. A default destroy time of -1 marks an unbreakable block, which is
     * refused just like PushReaction.BLOCK.
     */
    public static boolean canMove(BlockState state) {
        return !state.isAir()
                && state.getPistonPushReaction() != PushReaction.BLOCK
                && state.getBlock().defaultDestroyTime() != -1.0F;
    }
}
