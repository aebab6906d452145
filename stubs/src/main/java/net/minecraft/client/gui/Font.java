// Stand-in for Minecraft's Font: measures text at a fixed six pixels per character; nothing is rasterised.
package net.minecraft.client.gui;

public class Font {
    /** Width in GUI pixels: six per character. */
    public int width(String text) {
        return text.length() * 6;
    }
}
