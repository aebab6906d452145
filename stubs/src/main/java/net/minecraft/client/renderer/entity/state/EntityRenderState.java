// Stand-in for Minecraft's EntityRenderState: what one frame knows about an entity it draws.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;

    public EntityRenderState() {
    }
}
