/*
 * Client-side static cache, keyed by packed block positions, of each piston's length, its maximum
 * length and which pistons are extended with a length of at least 1. All callers share the maps,
 * and entries stay until they are overwritten. Lengths are clamped against the position's recorded
 * maximum, or MAX_LENGTH when none is recorded. `entries` and `activeEntries` return immutable
 * copies, so callers can iterate while the maps change.
 */
package com.ixtero.adjustablepistons.client;

import com.ixtero.adjustablepistons.EmberAdjustablePistons;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

public final class ClientPistonLengths {
    private static final Map<Long, Integer> LENGTHS = new HashMap<>();
    private static final Map<Long, Integer> MAX_LENGTHS = new HashMap<>();
    private static final Map<Long, Integer> ACTIVE_LONG_PISTONS = new HashMap<>();

    private ClientPistonLengths() {}

    public static int get(BlockPos pos) {
        // A position never set reads as MIN_LENGTH.
        return LENGTHS.getOrDefault(pos.asLong(), EmberAdjustablePistons.MIN_LENGTH);
    }

    public static void adjust(BlockPos pos, int delta) {
        // Adds delta to the current length (MIN_LENGTH if unknown) and clamps it to the stored
        // maximum, without recording a maximum itself.
        LENGTHS.put(pos.asLong(), EmberAdjustablePistons.clampLength(get(pos) + delta, getMaximum(pos)));
    }

    /**
     * Resets this position's stored maximum to the default bound, replacing any smaller maximum
     * set earlier.
     */
    public static void set(BlockPos pos, int length) {
        set(pos, length, EmberAdjustablePistons.MAX_LENGTH);
    }

    public static void set(BlockPos pos, int length, int maximum) {
        // The maximum is raised to at least MIN_LENGTH, so the clamp range is never inverted.
        int clampedMaximum = Math.max(EmberAdjustablePistons.MIN_LENGTH, maximum);
        MAX_LENGTHS.put(pos.asLong(), clampedMaximum);
        LENGTHS.put(pos.asLong(), EmberAdjustablePistons.clampLength(length, clampedMaximum));
    }

    public static int getMaximum(BlockPos pos) {
        return MAX_LENGTHS.getOrDefault(pos.asLong(), EmberAdjustablePistons.MAX_LENGTH);
    }

    public static Set<Map.Entry<Long, Integer>> entries() {
        return Set.copyOf(LENGTHS.entrySet());
    }

    public static void setRenderState(BlockPos pos, int length, boolean extended) {
        long key = pos.asLong();
        int clampedLength = EmberAdjustablePistons.clampLength(length, getMaximum(pos));
        LENGTHS.put(key, clampedLength);
        // Only an extended piston whose clamped length is at least 1 is listed as active; a
        // retracted piston or a length of 0 is removed from the active list, while LENGTHS still
        // keeps its length.
        if (extended && clampedLength >= 1) {
            ACTIVE_LONG_PISTONS.put(key, clampedLength);
        } else {
            ACTIVE_LONG_PISTONS.remove(key);
        }
    }

    public static boolean isActive(BlockPos pos) {
        return ACTIVE_LONG_PISTONS.containsKey(pos.asLong());
    }

    public static Set<Map.Entry<Long, Integer>> activeEntries() {
        return Set.copyOf(ACTIVE_LONG_PISTONS.entrySet());
    }
}
