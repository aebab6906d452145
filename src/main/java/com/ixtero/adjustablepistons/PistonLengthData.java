/*
 * Stores a per-level length value for block positions as SavedData, keyed by BlockPos.asLong and
 * saved as a string-to-int map. Only lengths above EmberAdjustablePistons.MIN_LENGTH are kept; a
 * missing key reads back as MIN_LENGTH, so setting the minimum deletes the entry instead of
 * storing it. Values pass through EmberAdjustablePistons.clampLength both when set and when
 * loaded. Callers obtain the instance through get, read and write with getLength and setLength,
 * iterate with entries, and prune positions that no longer hold an adjustable piston with
 * removeMissingPistons.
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PistonLengthData extends SavedData {
    private static final Codec<PistonLengthData> CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT)
            .xmap(PistonLengthData::fromSerialized, PistonLengthData::toSerialized);
    private static final SavedDataType<PistonLengthData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath(EmberAdjustablePistons.MOD_ID, "piston_lengths"),
            PistonLengthData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final Map<Long, Integer> lengths = new HashMap<>();

    public static PistonLengthData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private static PistonLengthData fromSerialized(Map<String, Integer> serialized) {
        PistonLengthData data = new PistonLengthData();

        for (Map.Entry<String, Integer> entry : serialized.entrySet()) {
            // On load, values are clamped against UPGRADED_PUSH_LIMIT whatever limit they were set
            // with. Entries at or below MIN_LENGTH are skipped because an absent key already reads
            // as the minimum.
            int length = EmberAdjustablePistons.clampLength(entry.getValue(),
                    EmberAdjustablePistons.UPGRADED_PUSH_LIMIT);
            if (length <= EmberAdjustablePistons.MIN_LENGTH) {
                continue;
            }

            try {
                data.lengths.put(Long.parseLong(entry.getKey()), length);
            } catch (NumberFormatException ignored) {
                // Skip entries whose key is not a valid encoded position.
            }
        }

        return data;
    }

    private Map<String, Integer> toSerialized() {
        Map<String, Integer> serialized = new HashMap<>();
        for (Map.Entry<Long, Integer> entry : lengths.entrySet()) {
            serialized.put(Long.toString(entry.getKey()), entry.getValue());
        }
        return serialized;
    }

    public int getLength(BlockPos pos) {
        return lengths.getOrDefault(pos.asLong(), EmberAdjustablePistons.MIN_LENGTH);
    }

    /**
     * This overload clamps against DEFAULT_PUSH_LIMIT; callers needing another cap must pass it to
     * the three-argument form.
     */
    public void setLength(BlockPos pos, int length) {
        setLength(pos, length, EmberAdjustablePistons.DEFAULT_PUSH_LIMIT);
    }

    public void setLength(BlockPos pos, int length, int pushLimit) {
        int clamped = EmberAdjustablePistons.clampLength(length, pushLimit);
        if (clamped == EmberAdjustablePistons.MIN_LENGTH) {
            lengths.remove(pos.asLong());
        } else {
            lengths.put(pos.asLong(), clamped);
        }
        // Marks the data dirty even when the stored value did not change.
        setDirty();
    }

    /**
     * HashMap.entrySet is a live view of the backing map, so setValue or removal through it
     * changes stored data without calling setDirty.
     */
    public Iterable<Map.Entry<Long, Integer>> entries() {
        return lengths.entrySet();
    }

    public void removeMissingPistons(ServerLevel level) {
        boolean changed = false;
        // An explicit iterator lets entries be removed during traversal without a
        // ConcurrentModificationException; changed limits setDirty to runs that removed something.
        Iterator<Long> iterator = lengths.keySet().iterator();
        while (iterator.hasNext()) {
            BlockPos pos = BlockPos.of(iterator.next());
            BlockState state = level.getBlockState(pos);
            if (!EmberAdjustablePistons.isAdjustablePiston(state)) {
                iterator.remove();
                changed = true;
            }
        }

        if (changed) {
            setDirty();
        }
    }
}
