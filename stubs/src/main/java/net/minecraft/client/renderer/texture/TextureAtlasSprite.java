// Stand-in for Minecraft's TextureAtlasSprite: a sprite's place (u0..u1, v0..v1) in its atlas.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final SpriteContents contents;
    private final float u0;
    private final float v0;
    private final float u1;
    private final float v1;

    public TextureAtlasSprite(SpriteContents contents, float u0, float v0, float u1, float v1) {
        this.contents = contents;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public SpriteContents contents() {
        return contents;
    }

    /** Maps a fraction 0..1 across the sprite onto the atlas range u0..u1. */
    public float getU(float fraction) {
        return u0 + (u1 - u0) * fraction;
    }

    /** Maps a fraction 0..1 down the sprite onto the atlas range v0..v1. */
    public float getV(float fraction) {
        return v0 + (v1 - v0) * fraction;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{" + contents.name() + ", u=" + u0 + ".." + u1 + ", v=" + v0 + ".." + v1 + "}";
    }
}
