// Stand-in for Minecraft's BlockModelRenderState: the block model one frame draws, or nothing.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;

public class BlockModelRenderState {
    private BlockStateModel model;

    public BlockModelRenderState() {
    }

    /** The model to draw; null for nothing. */
    public void setModel(BlockStateModel model) {
        this.model = model;
    }

    public void clear() {
        model = null;
    }

    /** The model to draw, or null. */
    public BlockStateModel model() {
        return model;
    }

    public boolean isEmpty() {
        return model == null;
    }

    /** Submits the model with the current pose (which carries its place and rotation); nothing when empty. */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector) {
        if (model != null) {
            collector.submitBlockModel(poseStack, model);
        }
    }
}
