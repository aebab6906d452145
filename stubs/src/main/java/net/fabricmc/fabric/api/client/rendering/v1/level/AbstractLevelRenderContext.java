// Stand-in for Fabric API's AbstractLevelRenderContext: what every level rendering event sees.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public interface AbstractLevelRenderContext {
    GameRenderer gameRenderer();

    LevelRenderState levelState();
}
