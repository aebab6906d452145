// Stand-in for Minecraft's ValueOutput: where an entity writes its saved values.
package net.minecraft.world.level.storage;

/**
 * Declares no methods, unlike Minecraft's ValueOutput, which writes typed values.
 */
public interface ValueOutput {
}
