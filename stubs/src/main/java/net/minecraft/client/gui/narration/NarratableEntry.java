// Stand-in for Minecraft's NarratableEntry: marks something on a screen the narrator can read.
package net.minecraft.client.gui.narration;

/**
 * Empty here; the game's interface declares narration methods.
 */
public interface NarratableEntry {
}
