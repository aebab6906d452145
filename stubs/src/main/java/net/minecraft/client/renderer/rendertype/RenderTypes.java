// Stand-in for Minecraft's RenderTypes: the shared render types.
package net.minecraft.client.renderer.rendertype;

public final class RenderTypes {
    private static final RenderType LINES_TRANSLUCENT = new RenderType("lines_translucent");

    private RenderTypes() {
    }

    /** Translucent lines, as used for outlines. */
    public static RenderType linesTranslucent() {
        return LINES_TRANSLUCENT;
    }
}
