// Stand-in for Minecraft's BakedQuad: one finished quad, its four positions (block units) and packed atlas UVs.
package net.minecraft.client.resources.model.geometry;

import com.mojang.blaze3d.platform.Transparency;

import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;

/** UVs are packed with UVPair.pack; direction is the side the quad faces (used for shading). */
public record BakedQuad(
        Vector3fc position0,
        Vector3fc position1,
        Vector3fc position2,
        Vector3fc position3,
        long packedUV0,
        long packedUV1,
        long packedUV2,
        long packedUV3,
        Direction direction,
        MaterialInfo materialInfo) {

    /**
     * How a quad is drawn. The flags are bits taken from the transparency: bit 0 (1) when the
     * texture has fully transparent pixels, bit 1 (2) when it has translucent ones.
     */
    public record MaterialInfo(
            Material.Baked material,
            Transparency transparency,
            int tintIndex,
            boolean shade,
            int lightEmission,
            int flags) {
        private static final int FLAG_TRANSPARENT = 1;
        private static final int FLAG_TRANSLUCENT = 2;

        public static MaterialInfo of(
                Material.Baked material,
                Transparency transparency,
                int tintIndex,
                boolean shade,
                int lightEmission) {
            int flags = 0;
            if (transparency.hasTransparent()) {
                flags |= FLAG_TRANSPARENT;
            }
            if (transparency.hasTranslucent()) {
                flags |= FLAG_TRANSLUCENT;
            }
            return new MaterialInfo(material, transparency, tintIndex, shade, lightEmission, flags);
        }
    }
}
