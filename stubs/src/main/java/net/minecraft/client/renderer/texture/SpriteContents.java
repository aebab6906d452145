// Stand-in for Minecraft's SpriteContents: what a sprite holds, here only its texture id and transparency (no pixels are loaded).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.Transparency;

import net.minecraft.resources.Identifier;

public class SpriteContents {
    private final Identifier name;
    private final Transparency transparency;

    public SpriteContents(Identifier name, Transparency transparency) {
        this.name = name;
        this.transparency = transparency;
    }

    /** The texture id, e.g. "ember_adjustable_pistons:block/echo_piston_base". */
    public Identifier name() {
        return name;
    }

    public Transparency transparency() {
        return transparency;
    }

    @Override
    public String toString() {
        return "SpriteContents{" + name + "}";
    }
}
