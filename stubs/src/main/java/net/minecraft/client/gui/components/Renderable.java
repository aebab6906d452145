// Stand-in for Minecraft's Renderable: marks something a screen draws.
package net.minecraft.client.gui.components;

/**
 * Empty here; the game's Renderable declares its drawing method.
 */
public interface Renderable {
}
