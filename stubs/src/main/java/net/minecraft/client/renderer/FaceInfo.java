// Stand-in for Minecraft's FaceInfo: which box corner each of a face's four vertices sits on.
package net.minecraft.client.renderer;

import net.minecraft.core.Direction;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * For each face the vertices run top-left, bottom-left, bottom-right, top-right as seen from
 * outside the box (counter-clockwise), so (v1 - v0) x (v2 - v0) points out of the face. "Up" on
 * a side face is +Y; on the up face it is north (-Z), on the down face south (+Z).
 */
public enum FaceInfo {
    DOWN(new VertexInfo(false, false, true), new VertexInfo(false, false, false),
            new VertexInfo(true, false, false), new VertexInfo(true, false, true)),
    UP(new VertexInfo(false, true, false), new VertexInfo(false, true, true),
            new VertexInfo(true, true, true), new VertexInfo(true, true, false)),
    NORTH(new VertexInfo(true, true, false), new VertexInfo(true, false, false),
            new VertexInfo(false, false, false), new VertexInfo(false, true, false)),
    SOUTH(new VertexInfo(false, true, true), new VertexInfo(false, false, true),
            new VertexInfo(true, false, true), new VertexInfo(true, true, true)),
    WEST(new VertexInfo(false, true, false), new VertexInfo(false, false, false),
            new VertexInfo(false, false, true), new VertexInfo(false, true, true)),
    EAST(new VertexInfo(true, true, true), new VertexInfo(true, false, true),
            new VertexInfo(true, false, false), new VertexInfo(true, true, false));

    private final VertexInfo[] vertices;

    FaceInfo(VertexInfo... vertices) {
        this.vertices = vertices;
    }

    public static FaceInfo fromFacing(Direction direction) {
        return switch (direction) {
            case DOWN -> DOWN;
            case UP -> UP;
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
        };
    }

    /** The corner of vertex 0..3. */
    public VertexInfo getVertexInfo(int index) {
        return vertices[index];
    }

    /** One corner of a box: for each axis, whether it lies at the "to" (maximum) side. */
    public record VertexInfo(boolean maxX, boolean maxY, boolean maxZ) {
        /** A new vector holding this corner of the box spanned by from and to. */
        public Vector3f select(Vector3fc from, Vector3fc to) {
            return new Vector3f(
                    maxX ? to.x() : from.x(),
                    maxY ? to.y() : from.y(),
                    maxZ ? to.z() : from.z());
        }
    }
}
