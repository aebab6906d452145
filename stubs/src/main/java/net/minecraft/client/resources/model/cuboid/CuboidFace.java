// Stand-in for Minecraft's CuboidFace: one textured face of a model box, with its UV rectangle and rotation.
package net.minecraft.client.resources.model.cuboid;

import com.mojang.math.Quadrant;

import net.minecraft.core.Direction;

/**
 * A face of a box element. {@code cullForDirection} is the block side whose neighbour hides it
 * (null for never).
 *
 * <p>The UVs of the four vertices follow the vertex order of FaceInfo (top-left, bottom-left,
 * bottom-right, top-right as seen from outside). Unrotated, these get the rectangle corners
 * (minU,minV), (minU,maxV), (maxU,maxV), (maxU,minV). A rotation turns the texture clockwise on
 * the face by that many quarter turns: vertex i then shows rectangle corner (i + quarters) mod 4.
 */
public record CuboidFace(Direction cullForDirection, UVs uvs, Quadrant rotation) {
    public static float getU(UVs uvs, Quadrant rotation, int vertex) {
        int corner = corner(rotation, vertex);
        return corner < 2 ? uvs.minU() : uvs.maxU();
    }

    public static float getV(UVs uvs, Quadrant rotation, int vertex) {
        int corner = corner(rotation, vertex);
        return corner == 0 || corner == 3 ? uvs.minV() : uvs.maxV();
    }

    private static int corner(Quadrant rotation, int vertex) {
        if (vertex < 0 || vertex > 3) {
            throw new IndexOutOfBoundsException("Vertex index " + vertex + " is not in 0..3");
        }
        return (vertex + rotation.ordinal()) & 3;
    }

    /** A UV rectangle in texture pixels (0..16); min may exceed max to mirror. */
    public record UVs(float minU, float minV, float maxU, float maxV) {
    }
}
