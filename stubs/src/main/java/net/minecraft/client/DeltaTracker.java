// Stand-in for Minecraft's DeltaTracker: how far the frame is between two ticks; the stand-in draws whole ticks.
package net.minecraft.client;

public interface DeltaTracker {
    /** Every frame lands on a whole tick. */
    DeltaTracker ONE = () -> 1.0F;

    float partialTick();
}
