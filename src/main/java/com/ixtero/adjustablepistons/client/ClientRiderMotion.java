package com.ixtero.adjustablepistons.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Client-only rider follower for air routes.
 *
 * <p>A target position is handed to this class, and the next client tick places the local player
 * there, cancelling vertical motion and fall distance.</p>
 */
public final class ClientRiderMotion {
    /**
     * Holds at most one target; a newer call overwrites an unapplied older one.
     */
    private static Vec3 pendingTarget;

    private ClientRiderMotion() {
    }

    /**
     * Stores the latest route anchor for the local player.
     */
    public static void attachTo(Vec3 target) {
        pendingTarget = target;
    }

    /**
     * Moves the local player to the latest target anchor during the client game tick.
     */
    public static void tick(Minecraft client) {
        Vec3 target = pendingTarget;
        // Cleared before use so each target is applied on one tick only and the player is released
        // when no new anchor arrives.
        pendingTarget = null;
        if (client.player == null || target == null) {
            return;
        }

        client.player.setPos(target.x, target.y, target.z);
        Vec3 velocity = client.player.getDeltaMovement();
        // Horizontal velocity is kept; only vertical motion is zeroed so gravity does not pull the
        // rider off the anchor.
        client.player.setDeltaMovement(velocity.x, 0.0d, velocity.z);
        client.player.resetFallDistance();
    }
}
