package com.ixtero.adjustablepistons;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-level bond groups: each bonded block position, as a packed long, maps to the id of the rigid
 * group it belongs to. Saved as a string-to-int map because map keys must be strings.
 */
public final class PistonBondData extends SavedData {
    private static final Codec<PistonBondData> CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT)
            .xmap(PistonBondData::fromSerialized, PistonBondData::toSerialized);

    private static final SavedDataType<PistonBondData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath(EmberAdjustablePistons.MOD_ID, "piston_bonds"),
            PistonBondData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private final Map<Long, Integer> bonded = new HashMap<>();

    public static PistonBondData get(final ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Keys that are not numbers and group ids below 1 are skipped.
     */
    private static PistonBondData fromSerialized(final Map<String, Integer> values) {
        final PistonBondData data = new PistonBondData();
        values.forEach((key, group) -> {
            try {
                if (group > 0) {
                    data.bonded.put(Long.parseLong(key), group);
                }
            } catch (final NumberFormatException ignored) {
            }
        });
        return data;
    }

    private Map<String, Integer> toSerialized() {
        final Map<String, Integer> serialized = new HashMap<>();
        this.bonded.forEach((pos, group) -> serialized.put(Long.toString(pos), group));
        return serialized;
    }

    public boolean isBonded(final BlockPos pos) {
        return this.bonded.containsKey(pos.asLong());
    }

    /**
     * The id of the group holding pos, or 0 when it is not bonded.
     */
    public int groupAt(final BlockPos pos) {
        return this.bonded.getOrDefault(pos.asLong(), 0);
    }

    public List<BlockPos> positionsInGroup(final int group) {
        final List<BlockPos> positions = new ArrayList<>();
        this.bonded.forEach((pos, id) -> {
            if (group != 0 && id == group) {
                positions.add(BlockPos.of(pos));
            }
        });
        return positions;
    }

    /**
     * Makes every eligible block of the box one new group, taking blocks out of any group they
     * were in, and returns the size of the new group.
     */
    public int bondBox(final ServerLevel level, final BlockPos first, final BlockPos second) {
        int added = 0;
        final int group = this.bonded.values().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        // The corners can be given in any order; they are normalized to min and max so the closed
        // box covers both inclusively.
        final BlockPos min = new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()));
        final BlockPos max = new BlockPos(Math.max(first.getX(), second.getX()), Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ()));
        for (final BlockPos cursor : BlockPos.betweenClosed(min, max)) {
            // Air, adjustable pistons, arm parts and route markers are never bonded.
            if (!level.getBlockState(cursor).isAir()
                    && !EmberAdjustablePistons.isAdjustablePiston(level.getBlockState(cursor))
                    && !EmberAdjustablePistons.isInternalArm(level.getBlockState(cursor))
                    && !level.getBlockState(cursor).is(EmberAdjustablePistons.AIR_ROUTE_MARKER)) {
                this.bonded.put(cursor.asLong(), group);
                added++;
            }
        }
        // Only marks the data for saving when something actually changed.
        if (added > 0) {
            this.setDirty();
        }
        return added;
    }

    /**
     * Unbonds the whole group of start, leaving other groups, even touching ones, bonded. Returns
     * 0 when start is not bonded.
     */
    public int clearConnected(final BlockPos start) {
        final int group = this.groupAt(start);
        if (group == 0) {
            return 0;
        }
        final int before = this.bonded.size();
        this.bonded.values().removeIf(id -> id == group);
        final int removed = before - this.bonded.size();
        if (removed > 0) {
            this.setDirty();
        }
        return removed;
    }

    /**
     * All removals happen before any adds. This keeps a moved position from being removed again
     * when it lands on another source in the same batch, e.g. a row shifted by one.
     */
    public void moveBonded(final Iterable<BlockPos> sources, final int dx, final int dy, final int dz) {
        final Map<Long, Long> positions = new HashMap<>();
        for (final BlockPos source : sources) {
            positions.put(source.asLong(), source.offset(dx, dy, dz).asLong());
        }
        this.remapBonded(positions);
    }

    /**
     * Moves bonds from source to target packed positions, keeping their groups; all removals
     * happen before any additions, as in moveBonded.
     */
    public void remapBonded(final Map<Long, Long> positions) {
        final Map<Long, Integer> moved = new HashMap<>();
        for (final Map.Entry<Long, Long> entry : positions.entrySet()) {
            final Integer group = this.bonded.remove(entry.getKey());
            if (group != null) {
                moved.put(entry.getValue(), group);
            }
        }
        if (!moved.isEmpty()) {
            this.bonded.putAll(moved);
            this.setDirty();
        }
    }

    public void removeMissingBlocks(final ServerLevel level) {
        // Drops bonds whose block has turned to air, so a bond never holds an empty position.
        if (this.bonded.keySet().removeIf(key -> level.getBlockState(BlockPos.of(key)).isAir())) {
            this.setDirty();
        }
    }
}
