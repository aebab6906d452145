// Stand-in for Minecraft's BlockStateModel: the baked model of one block state, made of parts.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;

public interface BlockStateModel {
    /** Adds the parts to draw (the random picks among variants) to output. */
    void collectParts(RandomSource random, List<BlockStateModelPart> output);

    Material.Baked particleMaterial();

    /** The BakedQuad.MaterialInfo flags of all quads, OR'ed together. */
    int materialFlags();
}
