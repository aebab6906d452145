// Stand-in for Minecraft's MaterialBaker: hands out one atlas sprite per texture id (no pixels are loaded).
package net.minecraft.client.resources.model.sprite;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.Transparency;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelDebugName;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One block atlas. The atlas is a grid of 64 x 64 cells of 16 x 16 pixels; each texture id gets
 * the next free cell the first time it is asked for and keeps it, so every material naming the
 * same id gets the same sprite. Cell 0 holds the missing texture. A texture whose PNG
 * (assets/&lt;namespace&gt;/textures/&lt;path&gt;.png on the class path) does not exist still
 * gets a cell of its own, and one warning is logged for it. Sprites are fully opaque
 * (Transparency.NONE), since no pixels are read.
 */
public class MaterialBaker {
    private static final Logger LOGGER = LoggerFactory.getLogger(MaterialBaker.class);
    private static final Identifier MISSING_TEXTURE = Identifier.fromNamespaceAndPath("minecraft", "missingno");
    private static final int GRID = 64;

    private final Map<Identifier, Material.Baked> sprites = new HashMap<>();
    private final Material.Baked missing;

    public MaterialBaker() {
        this.missing = allocate(new Material(MISSING_TEXTURE));
    }

    /** The baked material for the texture, created on first request. */
    public synchronized Material.Baked get(Material material, ModelDebugName name) {
        Identifier texture = material.texture();
        Material.Baked baked = sprites.get(texture);
        if (baked != null) {
            return baked;
        }
        if (!textureExists(texture)) {
            LOGGER.warn("Missing texture {} (assets/{}/textures/{}.png) used by {}; using a placeholder sprite",
                    texture, texture.getNamespace(), texture.getPath(), name == null ? "?" : name.debugName());
        }
        // Unlike Minecraft, where a texture absent from the atlas resolves to the missing sprite,
        // an absent texture here gets a cell of its own.
        return allocate(material);
    }

    /** The missing-texture material, for models that name no texture. */
    public Material.Baked missing() {
        return missing;
    }

    private Material.Baked allocate(Material material) {
        int slot = sprites.size();
        // The fixed 64 x 64 grid caps the atlas at 4096 sprites; Minecraft's stitched atlas grows
        // up to the GPU's texture size limit.
        if (slot >= GRID * GRID) {
            throw new IllegalStateException("Block atlas is full (" + slot + " sprites); cannot add " + material.texture());
        }
        float u0 = (float) (slot % GRID) / GRID;
        float v0 = (float) (slot / GRID) / GRID;
        float size = 1.0F / GRID;
        TextureAtlasSprite sprite = new TextureAtlasSprite(
                new SpriteContents(material.texture(), Transparency.NONE), u0, v0, u0 + size, v0 + size);
        Material.Baked baked = new Material.Baked(material, sprite);
        sprites.put(material.texture(), baked);
        return baked;
    }

    private static boolean textureExists(Identifier texture) {
        String path = "assets/" + texture.getNamespace() + "/textures/" + texture.getPath() + ".png";
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null && context.getResource(path) != null) {
            return true;
        }
        ClassLoader own = MaterialBaker.class.getClassLoader();
        return own != null ? own.getResource(path) != null : ClassLoader.getSystemResource(path) != null;
    }
}
