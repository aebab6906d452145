// Stand-in for Minecraft's GuiGraphicsExtractor: keeps every text drawn on the GUI, and where, for tests to read; text
// whose ARGB colour has alpha 0 is not kept, as the game draws none; shapes are not kept.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    /** Text whose left edge is at x and top at y; centred text keeps the x it was placed at. */
    public record DrawnText(String text, int x, int y, int color, boolean shadow, boolean centered) {
    }

    private final int guiWidth;
    private final int guiHeight;
    private final List<DrawnText> texts = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        keep(new DrawnText(text, x, y, color, shadow, false));
    }

    /** Places the text so its middle is at centerX (half the font width to the left), with a shadow. */
    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        String string = text.getString();
        keep(new DrawnText(string, centerX - font.width(string) / 2, y, color, true, true));
    }

    private void keep(DrawnText drawn) {
        if (drawn.color() >>> 24 != 0) {
            texts.add(drawn);
        }
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public List<DrawnText> texts() {
        return List.copyOf(texts);
    }

    /** The strings of texts(), in order. */
    public List<String> textStrings() {
        return texts.stream().map(DrawnText::text).toList();
    }
}
