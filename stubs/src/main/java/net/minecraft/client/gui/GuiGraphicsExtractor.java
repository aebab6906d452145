// Stand-in for Minecraft's GuiGraphicsExtractor: keeps every text, filled rectangle and outline drawn on the GUI, in order, for tests to read.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    /** One kept draw call. */
    public sealed interface Drawn permits DrawnText, FilledRect, OutlineRect {
    }

    /** Text whose left edge is at x and top at y; centred text keeps the x it was placed at. */
    public record DrawnText(String text, int x, int y, int color, boolean shadow, boolean centered) implements Drawn {
    }

    /** A filled rectangle from (x1, y1) inclusive to (x2, y2) exclusive, corners sorted. */
    public record FilledRect(int x1, int y1, int x2, int y2, int color) implements Drawn {
    }

    /** A one-pixel frame around the rectangle at (x, y) of the given size. */
    public record OutlineRect(int x, int y, int width, int height, int color) implements Drawn {
    }

    private final int guiWidth;
    private final int guiHeight;
    private final List<Drawn> drawn = new ArrayList<>();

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
        drawn.add(new DrawnText(text, x, y, color, shadow, false));
    }

    /** Places the text so its middle is at centerX (half the font width to the left), with a shadow. */
    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        String string = text.getString();
        drawn.add(new DrawnText(string, centerX - font.width(string) / 2, y, color, true, true));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        drawn.add(new FilledRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color));
    }

    public void outline(int x, int y, int width, int height, int color) {
        drawn.add(new OutlineRect(x, y, width, height, color));
    }

    /** Every draw call, in the order made. */
    public List<Drawn> drawn() {
        return List.copyOf(drawn);
    }

    public List<DrawnText> texts() {
        return only(DrawnText.class);
    }

    /** The strings of texts(), in order. */
    public List<String> textStrings() {
        return texts().stream().map(DrawnText::text).toList();
    }

    private <T extends Drawn> List<T> only(Class<T> type) {
        return drawn.stream().filter(type::isInstance).map(type::cast).toList();
    }
}
