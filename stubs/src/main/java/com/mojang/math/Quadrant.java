// Stand-in for Mojang's Quadrant: a rotation by a whole number of quarter turns.
package com.mojang.math;

public enum Quadrant {
    R0,
    R90,
    R180,
    R270;

    /** Reads a rotation given in degrees; only 0, 90, 180 and 270 are accepted. */
    public static Quadrant parseJson(int degrees) {
        return switch (degrees) {
            case 0 -> R0;
            case 90 -> R90;
            case 180 -> R180;
            case 270 -> R270;
            default -> throw new IllegalArgumentException(
                    "Invalid rotation " + degrees + ": only 0, 90, 180 and 270 degrees are allowed");
        };
    }
}
