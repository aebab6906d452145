/*
 * Stores, for one server level, the block positions whose adjustable piston is in elevator mode,
 * and saves them with the level. Positions are packed-long keys in a map, written through a codec
 * as a string-to-boolean map. Callers get the shared instance with get, read or change a position,
 * and prune positions that are no longer adjustable pistons; each change marks the data dirty so
 * it gets saved.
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
     * The codec's map keys are strings, so each packed position is saved as its decimal string.
     */
    private static final Codec<PistonModeData> CODEC = Codec.unboundedMap(Codec.STRING, Codec.BOOL)
            .xmap(PistonModeData::fromSerialized, PistonModeData::toSerialized);
    private static final SavedDataType<PistonModeData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "piston_modes"),
            PistonModeData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /**
     * Only true values are kept; a missing key means the piston is not in elevator mode.
     */
    private final Map<Long, Boolean> elevatorModes = new HashMap<>();

    public static PistonModeData get(ServerLevel level) {
        // Loads the saved data, or creates an empty instance on first use, so repeated calls
        // return the same object.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private static PistonModeData fromSerialized(Map<String, Boolean> serialized) {
        PistonModeData data = new PistonModeData();

        for (Map.Entry<String, Boolean> entry : serialized.entrySet()) {
            if (!Boolean.TRUE.equals(entry.getValue())) {
                continue;
            }

            // On load, entries with a false value are skipped, and keys that are not valid longs
            // are dropped.
            try {
                data.elevatorModes.put(Long.parseLong(entry.getKey()), true);
            } catch (NumberFormatException ignored) {
            }
        }

        return data;
    }

    private Map<String, Boolean> toSerialized() {
        Map<String, Boolean> serialized = new HashMap<>();

        for (Map.Entry<Long, Boolean> entry : elevatorModes.entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue())) {
                serialized.put(Long.toString(entry.getKey()), true);
            }
        }

        return serialized;
    }

    public boolean isElevator(BlockPos pos) {
        return Boolean.TRUE.equals(elevatorModes.get(pos.asLong()));
    }

    public void setElevator(BlockPos pos, boolean enabled) {
        if (enabled) {
            elevatorModes.put(pos.asLong(), true);
        } else {
            // The key is removed rather than set to false, so the saved form holds only enabled
            // positions.
            elevatorModes.remove(pos.asLong());
        }

        setDirty();
    }

    public void removeMissingPistons(ServerLevel level) {
        Iterator<Long> iterator = elevatorModes.keySet().iterator();
        boolean changed = false;

        while (iterator.hasNext()) {
            BlockPos pos = BlockPos.of(iterator.next());

            if (!EmberAdjustablePistons.isAdjustablePiston(level.getBlockState(pos))) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // deleting during the loop.
                iterator.remove();
                changed = true;
            }
        }

        // The data is marked dirty only if something was removed, so an unchanged scan triggers no
        // save.
        if (changed) {
            setDirty();
        }
    }
}
