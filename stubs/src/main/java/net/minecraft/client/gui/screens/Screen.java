// Stand-in for Minecraft's Screen: a titled GUI page holding widgets; it is opened and closed through Minecraft.setScreenAndShow.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    /** Colour of the full-screen fill behind a screen drawn over the world. */
    public static final int TRANSPARENT_BACKGROUND_COLOR = 0xC0101010;

    protected final Minecraft minecraft;
    protected final Font font;
    protected final Component title;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    /** Opens (or resizes) the screen at the given GUI size: the widgets are dropped and built again by init(). */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        children.clear();
        renderables.clear();
        init();
    }

    protected void init() {
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        children.add(widget);
        renderables.add(widget);
        return widget;
    }

    /** The widgets, in the order added. */
    public List<GuiEventListener> children() {
        return List.copyOf(children);
    }

    /** Draws every widget's label. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only AbstractWidget entries are drawn here; the game draws every renderable.
        for (Renderable renderable : renderables) {
            if (renderable instanceof AbstractWidget widget) {
                widget.extractRenderState(graphics, font, mouseX, mouseY, partialTick);
            }
        }
    }

    /** Dims the world behind the screen with one translucent fill over the whole screen. */
    public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(0, 0, width, height, TRANSPARENT_BACKGROUND_COLOR);
    }

    public void onClose() {
        minecraft.setScreenAndShow(null);
    }

    /** Called once when the screen stops being shown. */
    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }
}
