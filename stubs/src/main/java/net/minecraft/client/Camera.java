// Stand-in for Minecraft's Camera: sits at the local player's eyes.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private final Minecraft minecraft;

    public Camera(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The local player's eye position, or the origin while there is no player. */
    public Vec3 position() {
        return minecraft.player == null ? Vec3.ZERO : minecraft.player.getEyePosition();
    }
}
