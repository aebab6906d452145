// Stand-in for Minecraft's BlockStateModelPart: one piece of a baked block model, holding its quads.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;

public interface BlockStateModelPart {
    /** The quads culled by the given side, or for null the quads that are never culled. */
    List<BakedQuad> getQuads(Direction direction);

    boolean useAmbientOcclusion();

    Material.Baked particleMaterial();

    /** The BakedQuad.MaterialInfo flags of this part's quads, OR'ed together. */
    int materialFlags();
}
