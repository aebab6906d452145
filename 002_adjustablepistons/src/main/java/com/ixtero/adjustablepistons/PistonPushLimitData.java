/*
 * Keeps a per-world map from packed block positions to piston push limits and saves it with the
 * level's data storage. `get` fetches or creates the one instance for a level. `getLimit` and
 * `setLimit` read and write values clamped to the caller's capacity, and a position at full
 * capacity keeps no entry at all. `removeMissingPistons` prunes positions whose block is no longer
 * an adjustable piston.
 */
package com.ixtero.adjustablepistons;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PistonPushLimitData extends SavedData {
    /**
     * The codec's map keys are strings, so each long position key is written as decimal text and
     * parsed back on load.
     */
    private static final Codec<PistonPushLimitData> CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT)
            .xmap(PistonPushLimitData::fromSerialized, PistonPushLimitData::toSerialized);
    private static final SavedDataType<PistonPushLimitData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "piston_push_limits"),
            PistonPushLimitData::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final Map<Long, Integer> limits = new HashMap<>();

    public static PistonPushLimitData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private static PistonPushLimitData fromSerialized(Map<String, Integer> serialized) {
        PistonPushLimitData data = new PistonPushLimitData();
        for (Map.Entry<String, Integer> entry : serialized.entrySet()) {
            try {
                // Keys that don't parse as a long are skipped silently, and values are clamped to
                // 0..UPGRADED_PUSH_LIMIT, so a saved -3 loads as 0.
                data.limits.put(Long.parseLong(entry.getKey()),
                        Math.max(0, Math.min(EmberAdjustablePistons.UPGRADED_PUSH_LIMIT, entry.getValue())));
            } catch (NumberFormatException ignored) {
            }
        }
        return data;
    }

    private Map<String, Integer> toSerialized() {
        Map<String, Integer> serialized = new HashMap<>();
        limits.forEach((key, value) -> serialized.put(Long.toString(key), value));
        return serialized;
    }

    public int getLimit(BlockPos pos, int capacity) {
        // A position with no entry defaults to capacity, and a stored value is clamped to the
        // current capacity too: stored 8 with capacity 5 returns 5.
        return Math.max(0, Math.min(capacity, limits.getOrDefault(pos.asLong(), capacity)));
    }

    public void setLimit(BlockPos pos, int limit, int capacity) {
        int clamped = Math.max(0, Math.min(capacity, limit));
        // A limit at or above capacity is removed rather than stored, since `getLimit` already
        // defaults to capacity; for example, limit 20 with capacity 12 clamps to 12 and deletes
        // the entry. The data is marked dirty even when nothing changed.
        if (clamped == capacity) {
            limits.remove(pos.asLong());
        } else {
            limits.put(pos.asLong(), clamped);
        }
        setDirty();
    }

    /**
     * Drops entries whose position no longer holds an adjustable piston, marking the data dirty only
     * if something was removed.
     */
    public void removeMissingPistons(ServerLevel level) {
        // An explicit iterator lets entries be removed while walking the key set without a
        // ConcurrentModificationException.
        Iterator<Long> iterator = limits.keySet().iterator();
        boolean changed = false;
        while (iterator.hasNext()) {
            BlockPos pos = BlockPos.of(iterator.next());
            if (!EmberAdjustablePistons.isAdjustablePiston(level.getBlockState(pos))) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed) setDirty();
    }
}
