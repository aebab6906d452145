// Stand-in for Mojang's PoseStack: a stack of transforms (double precision) that renderers push, move, turn and pop.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Quaternionfc;
import org.joml.Vector3d;

/**
 * Keeps one double matrix per level; Mojang's keeps float pose and normal matrices.
 */
public class PoseStack {
    private final Deque<Matrix4d> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Matrix4d());
    }

    /** Saves the current transform; the matching popPose brings it back. */
    public void pushPose() {
        stack.push(new Matrix4d(stack.peek()));
    }

    public void popPose() {
        if (stack.size() == 1) {
            throw new IllegalStateException("popPose without a matching pushPose");
        }
        stack.pop();
    }

    public void translate(double x, double y, double z) {
        stack.peek().translate(x, y, z);
    }

    /** Turns everything drawn after this by the rotation, about the current origin. */
    public void mulPose(Quaternionfc rotation) {
        stack.peek().rotate(rotation);
    }

    /** A copy of the current transform. */
    public Matrix4d pose() {
        return new Matrix4d(stack.peek());
    }

    /** Where the current transform puts the origin. */
    public Vec3 translation() {
        Vector3d translation = stack.peek().getTranslation(new Vector3d());
        return new Vec3(translation.x, translation.y, translation.z);
    }
}
