// Stand-in for Fabric API's LevelTerrainRenderContext: the context of the terrain stage of level rendering.
package net.fabricmc.fabric.api.client.rendering.v1.level;

public interface LevelTerrainRenderContext extends AbstractLevelRenderContext {
}
