// Stand-in for Minecraft's ValueInput: where an entity reads its saved values.
package net.minecraft.world.level.storage;

/**
 * Declares no methods, unlike Minecraft's ValueInput, which reads typed values.
 */
public interface ValueInput {
}
