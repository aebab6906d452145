package com.ixtero.adjustablepistons;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

/**
 * The two faces a bend joins: the cell the arm came from and the cell it goes to. Names put the
 * horizontal face first where there is one.
 */
public enum BendOrientation implements StringRepresentable {
    /**
     * Eight bends join a horizontal face with UP or DOWN, and four join two horizontal faces.
     * Since from accepts either order, these cover all twelve perpendicular pairs once each.
     */
    NORTH_UP(Direction.NORTH, Direction.UP),
    EAST_UP(Direction.EAST, Direction.UP),
    SOUTH_UP(Direction.SOUTH, Direction.UP),
    WEST_UP(Direction.WEST, Direction.UP),
    NORTH_DOWN(Direction.NORTH, Direction.DOWN),
    EAST_DOWN(Direction.EAST, Direction.DOWN),
    SOUTH_DOWN(Direction.SOUTH, Direction.DOWN),
    WEST_DOWN(Direction.WEST, Direction.DOWN),
    NORTH_EAST(Direction.NORTH, Direction.EAST),
    SOUTH_EAST(Direction.SOUTH, Direction.EAST),
    SOUTH_WEST(Direction.SOUTH, Direction.WEST),
    NORTH_WEST(Direction.NORTH, Direction.WEST);

    private final Direction first;
    private final Direction second;

    BendOrientation(Direction first, Direction second) {
        this.first = first;
        this.second = second;
    }

    public Direction first() {
        return first;
    }

    public Direction second() {
        return second;
    }

    /**
     * The arm enters moving along incoming, so the bend's back face is incoming.getOpposite(); it
     * leaves through the outgoing face. The two must be perpendicular.
     */
    public static BendOrientation from(Direction incoming, Direction outgoing) {
        // Example: incoming EAST and outgoing UP give back WEST and return WEST_UP. A parallel
        // pair, such as EAST and WEST, matches no entry and throws.
        Direction back = incoming.getOpposite();
        for (BendOrientation orientation : values()) {
            if ((orientation.first == back && orientation.second == outgoing)
                    || (orientation.first == outgoing && orientation.second == back)) {
                return orientation;
            }
        }
        throw new IllegalArgumentException("No bend joins " + back + " and " + outgoing);
    }

    @Override
    public String getSerializedName() {
        // Locale.ROOT gives the same result under any default locale, so NORTH_UP always gives
        // north_up.
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
