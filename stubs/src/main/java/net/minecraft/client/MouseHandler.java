// Stand-in for Minecraft's MouseHandler: a vertical scroll moves the hotbar selection.
package net.minecraft.client;

public class MouseHandler {
    private final Minecraft minecraft;

    MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Feeds one scroll of the wheel, as the window would. */
    public void scroll(double horizontal, double vertical) {
        onScroll(0L, horizontal, vertical);
    }

    private void onScroll(long handle, double xoffset, double yoffset) {
        // Unlike the game, an open screen never takes the scroll.
        if (minecraft.player != null && yoffset != 0.0) {
            minecraft.player.setSelectedSlot(minecraft.player.getSelectedSlot() - (int) Math.signum(yoffset));
        }
    }
}
