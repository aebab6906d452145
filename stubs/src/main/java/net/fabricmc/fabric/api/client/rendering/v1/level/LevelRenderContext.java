// Stand-in for Fabric API's LevelRenderContext: the pose and the submit collector a level rendering event draws with.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;

public interface LevelRenderContext extends LevelTerrainRenderContext {
    PoseStack poseStack();

    SubmitNodeCollector submitNodeCollector();
}
