// Stand-in for Minecraft's Material: a texture reference of a model, and its baked form bound to a sprite.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

public record Material(Identifier texture) {
    public record Baked(Material material, TextureAtlasSprite sprite) {
    }
}
