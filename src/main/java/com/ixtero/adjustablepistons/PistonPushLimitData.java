/*
 * Stores a per-level table of piston push limits, keyed by packed block position, and saves it
 * with the world through the level's saved-data storage. A position's limit is stored only when it
 * differs from the fallback that callers pass in, so most pistons have no entry. Callers get the
 * instance with get, read a limit with getLimit, change one with setLimit, and can prune entries
 * for blocks that are no longer adjustable pistons with removeMissingPistons.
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
     * Saved form is a map from the decimal string of each packed position to its limit, converted
     * to and from the in-memory map by the two helpers below.
     */
    private static final Codec<PistonPushLimitData> CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT)
            .xmap(PistonPushLimitData::fromSerialized, PistonPushLimitData::toSerialized);
    private static final SavedDataType<PistonPushLimitData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "piston_push_limits"),
            PistonPushLimitData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /**
     * Packed BlockPos long to limit; a missing key means the caller's fallback applies.
     */
    private final Map<Long, Integer> limits = new HashMap<>();

    public static PistonPushLimitData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private static PistonPushLimitData fromSerialized(Map<String, Integer> serialized) {
        PistonPushLimitData data = new PistonPushLimitData();
        for (Map.Entry<String, Integer> entry : serialized.entrySet()) {
            try {
                // Keys that are not numbers are skipped, and loaded values are clamped to
                // 1..UPGRADED_PUSH_LIMIT, so a saved 0 loads as 1.
                data.limits.put(Long.parseLong(entry.getKey()), Math.max(1, Math.min(EmberAdjustablePistons.UPGRADED_PUSH_LIMIT, entry.getValue())));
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

    public int getLimit(BlockPos pos, int fallback) {
        // Clamps the stored value to 1..fallback: a stored 20 with fallback 12 yields 12, and a
        // missing entry yields the fallback itself.
        return Math.max(1, Math.min(fallback, limits.getOrDefault(pos.asLong(), fallback)));
    }

    public void setLimit(BlockPos pos, int limit, int fallback) {
        int clamped = Math.max(1, Math.min(fallback, limit));
        // A limit equal to the fallback is the default, so its entry is removed rather than
        // stored; for example, limit 30 with fallback 12 clamps to 12 and clears the entry.
        if (clamped == fallback) {
            limits.remove(pos.asLong());
        } else {
            limits.put(pos.asLong(), clamped);
        }
        setDirty();
    }

    public void removeMissingPistons(ServerLevel level) {
        // An explicit iterator is used so that entries can be removed while the map is walked.
        Iterator<Long> iterator = limits.keySet().iterator();
        boolean changed = false;
        while (iterator.hasNext()) {
            BlockPos pos = BlockPos.of(iterator.next());
            // Entries whose position no longer holds an adjustable piston are dropped; the level is
            // marked dirty only if something was removed.
            if (!EmberAdjustablePistons.isAdjustablePiston(level.getBlockState(pos))) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            setDirty();
        }
    }
}
