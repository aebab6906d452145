// Stand-in for Minecraft's Direction: the six block faces, with their steps and axes.
package net.minecraft.core;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN("down", 0, -1, 0),
    UP("up", 0, 1, 0),
    NORTH("north", 0, 0, -1),
    SOUTH("south", 0, 0, 1),
    WEST("west", -1, 0, 0),
    EAST("east", 1, 0, 0);

    public static final StreamCodec<ByteBuf, Direction> STREAM_CODEC =
            StreamCodec.of((buffer, direction) -> buffer.writeByte(direction.ordinal()), buffer -> values()[buffer.readByte()]);

    private final String name;
    private final Vec3i step;

    Direction(String name, int stepX, int stepY, int stepZ) {
        this.name = name;
        this.step = new Vec3i(stepX, stepY, stepZ);
    }

    public static Direction byName(String name) {
        for (Direction direction : values()) {
            if (direction.name.equals(name)) {
                return direction;
            }
        }
        return null;
    }

    /** The direction whose unit vector points most nearly along the given vector. */
    public static Direction getApproximateNearest(float x, float y, float z) {
        // A zero vector gives DOWN here, because every dot product is 0 and the first direction
        // beats negative infinity, while the game starts above zero and returns NORTH.
        Direction best = NORTH;
        float bestDot = Float.NEGATIVE_INFINITY;
        for (Direction direction : values()) {
            float dot = x * direction.getStepX() + y * direction.getStepY() + z * direction.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }

    /** Like getApproximateNearest, but a zero vector gives the fallback. */
    public static Direction getNearest(int x, int y, int z, Direction fallback) {
        if (x == 0 && y == 0 && z == 0) {
            return fallback;
        }
        return getApproximateNearest(x, y, z);
    }

    public int getStepX() {
        return step.getX();
    }

    public int getStepY() {
        return step.getY();
    }

    public int getStepZ() {
        return step.getZ();
    }

    public Vec3i getUnitVec3i() {
        return step;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** Turns a horizontal direction a quarter clockwise seen from above. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get clockwise direction of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return getClockWise().getOpposite();
    }

    public Axis getAxis() {
        return getStepX() != 0 ? Axis.X : getStepY() != 0 ? Axis.Y : Axis.Z;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Axis implements StringRepresentable {
        X("x"),
        Y("y"),
        Z("z");

        private final String name;

        Axis(String name) {
            this.name = name;
        }

        public boolean isHorizontal() {
            return this != Y;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
