// Stand-in for Minecraft's LevelRenderState: what the frame knows about the level view, here only the camera.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public CameraRenderState cameraRenderState = new CameraRenderState();
}
