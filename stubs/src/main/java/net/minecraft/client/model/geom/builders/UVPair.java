// Stand-in for Minecraft's UVPair: a texture coordinate pair, also packable into one long.
package net.minecraft.client.model.geom.builders;

public record UVPair(float u, float v) {
    /** The raw bits of u go in the high 32 bits, those of v in the low 32 bits. */
    public static long pack(float u, float v) {
        return ((long) Float.floatToRawIntBits(u) << 32) | (Float.floatToRawIntBits(v) & 0xFFFFFFFFL);
    }
}
