/*
 * Per-level saved data recording which adjustable-piston positions have rider mode switched on.
 * Positions are kept as packed BlockPos longs in a map that holds only true entries, and they are
 * written to disk as decimal-string keys. get loads the data from the level's data storage, or
 * creates it empty when none exists. Mutations call setDirty so the data is saved, and
 * removeMissingPistons drops positions that no longer hold the adjustable piston.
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

public final class PistonModeData extends SavedData {

    /**
     * The stored map has string keys, so each packed long position is converted to and from its
     * decimal text.
     */
    private static final Codec<PistonModeData> CODEC =
            Codec.unboundedMap(Codec.STRING, Codec.BOOL).xmap(
                    PistonModeData::fromSerialized,
                    PistonModeData::toSerialized
            );

    /**
     * piston_modes is the saved-data id. PistonModeData::new supplies an empty instance when
     * nothing is stored yet.
     */
    private static final SavedDataType<PistonModeData> TYPE =
            new SavedDataType<>(
                    Identifier.fromNamespaceAndPath(EmberAdjustablePistons.MOD_ID, "piston_modes"),
                    PistonModeData::new,
                    CODEC,
                    DataFixTypes.SAVED_DATA_COMMAND_STORAGE
            );

    /**
     * Invariant: every value is true, and a disabled position is simply absent.
     */
    private final Map<Long, Boolean> riderModes = new HashMap<>();

    public static PistonModeData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private static PistonModeData fromSerialized(Map<String, Boolean> serialized) {
        PistonModeData data = new PistonModeData();
        for (Map.Entry<String, Boolean> entry : serialized.entrySet()) {
            // False entries are skipped on load, so stored data keeps the true-only invariant.
            if (!Boolean.TRUE.equals(entry.getValue())) {
                continue;
            }
            try {
                // A key that is not a valid long is silently dropped rather than failing the whole
                // load.
                data.riderModes.put(Long.parseLong(entry.getKey()), true);
            } catch (NumberFormatException ignored) {
            }
        }
        return data;
    }

    private Map<String, Boolean> toSerialized() {
        Map<String, Boolean> serialized = new HashMap<>();
        for (Map.Entry<Long, Boolean> entry : this.riderModes.entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue())) {
                serialized.put(Long.toString(entry.getKey()), true);
            }
        }
        return serialized;
    }

    public boolean isRiderEnabled(BlockPos pos) {
        // An absent position gives null here, and Boolean.TRUE.equals turns that into false.
        return Boolean.TRUE.equals(this.riderModes.get(pos.asLong()));
    }

    public void setRiderEnabled(BlockPos pos, boolean enabled) {
        if (enabled) {
            this.riderModes.put(pos.asLong(), true);
        } else {
            // Disabling removes the entry instead of storing false; setDirty below still runs even
            // when the position was already absent.
            this.riderModes.remove(pos.asLong());
        }
        this.setDirty();
    }

    public void removeMissingPistons(ServerLevel level) {
        // Deletion goes through the iterator because removing from the key set inside a for-each
        // loop would throw ConcurrentModificationException.
        Iterator<Long> iterator = this.riderModes.keySet().iterator();
        boolean changed = false;
        while (iterator.hasNext()) {
            BlockPos pos = BlockPos.of(iterator.next());
            if (!EmberAdjustablePistons.isAdjustablePiston(level.getBlockState(pos))) {
                iterator.remove();
                changed = true;
            }
        }
        // Marks the data dirty only when at least one entry was removed.
        if (changed) {
            this.setDirty();
        }
    }
}
