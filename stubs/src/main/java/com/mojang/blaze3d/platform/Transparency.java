// Stand-in for Mojang's Transparency: whether a texture has fully transparent and/or partly translucent pixels.
package com.mojang.blaze3d.platform;

public record Transparency(boolean hasTransparent, boolean hasTranslucent) {
    /** Every pixel is opaque. */
    public static final Transparency NONE = new Transparency(false, false);
}
