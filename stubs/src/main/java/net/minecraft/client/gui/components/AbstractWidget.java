// Stand-in for Minecraft's AbstractWidget: a labelled box on a screen that can be switched inactive.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    /** Label colour of an active widget. */
    public static final int ACTIVE_LABEL_COLOR = 0xFFFFFFFF;
    /** Label colour of an inactive widget. */
    public static final int INACTIVE_LABEL_COLOR = 0xFFA0A0A0;

    public boolean active = true;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Draws the label centred in the widget: white when active, grey when not. */
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, message, x + width / 2, y + (height - 8) / 2,
                active ? ACTIVE_LABEL_COLOR : INACTIVE_LABEL_COLOR);
    }
}
