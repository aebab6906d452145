/*
 * Per-level saved data giving each adjustable-piston position a pump mode. After normalization the
 * only modes are OFF and REMOVE, and only REMOVE is stored; an absent position means OFF.
 * Positions are packed BlockPos longs, written to disk as decimal-string keys. get loads the data
 * or creates it empty, mutators mark it dirty, and removeMissingPistons prunes positions that no
 * longer hold the adjustable piston.
 */
package com.ixtero.adjustablepistons;

import com.mojang.datafixers.util.Either;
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

    public static final int OFF = 0;

    /**
     * The only mode value the map ever holds.
     */
    public static final int REMOVE = 4;

    private static final Codec<Map<String, Boolean>> LEGACY_CODEC =
            Codec.unboundedMap(Codec.STRING, Codec.BOOL);

    private static final Codec<Map<String, Integer>> MODE_CODEC =
            Codec.unboundedMap(Codec.STRING, Codec.INT);

    /**
     * Loading tries the integer map first and falls back to the boolean map; saving always writes
     * the integer form.
     */
    private static final Codec<PistonPumpData> CODEC =
            Codec.either(MODE_CODEC, LEGACY_CODEC).xmap(
                    PistonPumpData::fromSerialized,
                    data -> Either.left(data.toSerialized())
            );

    /**
     * piston_pumps is the saved-data id. PistonPumpData::new gives an empty instance when no data
     * exists.
     */
    private static final SavedDataType<PistonPumpData> TYPE =
            new SavedDataType<>(
                    Identifier.fromNamespaceAndPath(EmberAdjustablePistons.MOD_ID, "piston_pumps"),
                    PistonPumpData::new,
                    CODEC,
                    DataFixTypes.SAVED_DATA_COMMAND_STORAGE
            );

    /**
     * Invariant: every value is REMOVE, because readMode and setMode never insert OFF.
     */
    private final Map<Long, Integer> modes = new HashMap<>();

    public static PistonPumpData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private static PistonPumpData fromSerialized(
            Either<Map<String, Integer>, Map<String, Boolean>> serialized
    ) {
        PistonPumpData data = new PistonPumpData();

        // Legacy boolean maps are accepted but discarded; only integer modes are read.
        serialized.ifLeft(values -> values.forEach(data::readMode));
        return data;
    }

    /**
     * The mode is normalized before storing. For example, key "7" with mode 4 is kept, while mode
     * 2 becomes OFF and is skipped. A key that is not a valid long is silently dropped.
     */
    private void readMode(String key, int mode) {
        try {
            int normalized = normalize(mode);
            if (normalized != OFF) {
                this.modes.put(Long.parseLong(key), normalized);
            }
        } catch (NumberFormatException ignored) {
        }
    }

    private Map<String, Integer> toSerialized() {
        Map<String, Integer> values = new HashMap<>();
        this.modes.forEach((key, value) ->
                values.put(Long.toString(key), normalize(value)));
        return values;
    }

    public int getMode(BlockPos pos) {
        // A missing position defaults to OFF.
        return normalize(this.modes.getOrDefault(pos.asLong(), OFF));
    }

    public boolean removes(BlockPos pos) {
        return this.getMode(pos) == REMOVE;
    }

    /**
     * Setting OFF removes the entry rather than storing it, which keeps the map REMOVE-only. The
     * data is marked dirty either way.
     */
    public void setMode(BlockPos pos, int mode) {
        int normalized = normalize(mode);
        if (normalized == OFF) {
            this.modes.remove(pos.asLong());
        } else {
            this.modes.put(pos.asLong(), normalized);
        }
        this.setDirty();
    }

    /**
     * Flips between the two modes: REMOVE goes to OFF, and anything else goes to REMOVE. Returns
     * true when the position ends up in REMOVE.
     */
    public boolean toggle(BlockPos pos) {
        int next = this.removes(pos) ? OFF : REMOVE;
        this.setMode(pos, next);
        return next == REMOVE;
    }

    public void removeMissingPistons(ServerLevel level) {
        // removeIf returns true only if something was removed, so the data is marked dirty only
        // then.
        if (this.modes.keySet().removeIf(
                key -> !EmberAdjustablePistons.isAdjustablePiston(level.getBlockState(BlockPos.of(key)))
        )) {
            this.setDirty();
        }
    }

    // Any value other than REMOVE is treated as OFF.
    private static int normalize(int mode) {
        return mode == REMOVE ? REMOVE : OFF;
    }
}
