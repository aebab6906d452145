/*
 * Keeps a per-level set of block positions whose pump flag is on, stored as SavedData in the
 * level's data storage. Positions are keyed by BlockPos.asLong and written as a string-to-boolean
 * map, because the codec's map keys are strings. Only true entries are kept in memory or saved, so
 * an absent position means off. Callers obtain the instance through get, flip flags with toggle,
 * and prune positions that no longer hold an adjustable piston with removeMissingPistons; the
 * mutating methods call setDirty so the storage writes the change.
 */
package com.ixtero.adjustablepistons;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PistonPumpData extends SavedData {
    private static final Codec<PistonPumpData> CODEC = Codec.unboundedMap(Codec.STRING, Codec.BOOL)
            .xmap(PistonPumpData::fromSerialized, PistonPumpData::toSerialized);
    private static final SavedDataType<PistonPumpData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath(EmberAdjustablePistons.MOD_ID, "piston_pumps"),
            PistonPumpData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final Map<Long, Boolean> enabled = new HashMap<>();

    public static PistonPumpData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Skips false values and silently drops keys that do not parse as a long, so one bad entry
     * never fails the whole load.
     */
    private static PistonPumpData fromSerialized(Map<String, Boolean> serialized) {
        PistonPumpData data = new PistonPumpData();
        serialized.forEach((key, value) -> {
            if (Boolean.TRUE.equals(value)) {
                try {
                    data.enabled.put(Long.parseLong(key), true);
                } catch (NumberFormatException ignored) {
                }
            }
        });
        return data;
    }

    private Map<String, Boolean> toSerialized() {
        Map<String, Boolean> serialized = new HashMap<>();
        enabled.forEach((key, value) -> {
            if (Boolean.TRUE.equals(value)) {
                serialized.put(Long.toString(key), true);
            }
        });
        return serialized;
    }

    public boolean isEnabled(BlockPos pos) {
        return Boolean.TRUE.equals(enabled.get(pos.asLong()));
    }

    /**
     * Returns the new state; switching off removes the key instead of storing false, which keeps
     * the map holding only true entries.
     */
    public boolean toggle(BlockPos pos) {
        boolean nextValue = !isEnabled(pos);
        if (nextValue) {
            enabled.put(pos.asLong(), true);
        } else {
            enabled.remove(pos.asLong());
        }

        setDirty();
        return nextValue;
    }

    /**
     * setDirty runs only when removeIf actually removed a key, so an unchanged map does not
     * trigger a save.
     */
    public void removeMissingPistons(ServerLevel level) {
        if (enabled.keySet().removeIf(key ->
                !EmberAdjustablePistons.isAdjustablePiston(level.getBlockState(BlockPos.of(key))))) {
            setDirty();
        }
    }
}
