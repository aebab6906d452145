/*
 * Static client hooks with empty bodies: start and render return without acting, and shouldHide
 * answers false for every position, so no block is ever hidden.
 */
package com.ixtero.adjustablepistons.client;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.core.BlockPos;

/**
 * Client hooks for long piston animations; currently these do nothing.
 */
public final class LongPistonAnimationClient {

    /**
     * The private constructor stops outside instantiation, since every member is static.
     */
    private LongPistonAnimationClient() {
    }

    public static void start(BlockPos pos, int length, boolean extending) {
    }

    public static void render(LevelRenderContext context) {
    }

    public static boolean shouldHide(BlockPos pos) {
        return false;
    }
}
