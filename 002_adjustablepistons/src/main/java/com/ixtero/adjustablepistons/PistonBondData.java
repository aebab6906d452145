package com.ixtero.adjustablepistons;

import com.mojang.serialization.Codec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-level set of bonded block positions, stored as packed longs and saved as a list.
 */
public final class PistonBondData extends SavedData {
    /**
     * Saved as a list and restored into a set, so duplicates in saved data collapse on load.
     */
    private static final Codec<PistonBondData> CODEC = Codec.LONG.listOf().xmap(PistonBondData::fromSerialized, PistonBondData::toSerialized);

    private static final SavedDataType<PistonBondData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath(EmberAdjustablePistons.MOD_ID, "piston_bonds"),
            PistonBondData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private final Set<Long> bonded = new HashSet<>();

    public static PistonBondData get(final ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private static PistonBondData fromSerialized(final List<Long> values) {
        final PistonBondData data = new PistonBondData();
        data.bonded.addAll(values);
        return data;
    }

    private List<Long> toSerialized() {
        return new ArrayList<>(this.bonded);
    }

    public boolean isBonded(final BlockPos pos) {
        return this.bonded.contains(pos.asLong());
    }

    public int bondBox(final ServerLevel level, final BlockPos first, final BlockPos second) {
        int added = 0;
        // The corners can be given in any order; they are normalized to min and max so the closed
        // box covers both inclusively.
        final BlockPos min = new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()));
        final BlockPos max = new BlockPos(Math.max(first.getX(), second.getX()), Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ()));
        for (final BlockPos cursor : BlockPos.betweenClosed(min, max)) {
            // Air, adjustable pistons, arm parts and route markers are never bonded. add returning
            // false keeps positions that are already bonded from being counted twice.
            if (!level.getBlockState(cursor).isAir()
                    && !EmberAdjustablePistons.isVanillaPiston(level.getBlockState(cursor))
                    && !EmberAdjustablePistons.isInternalArm(level.getBlockState(cursor))
                    && !level.getBlockState(cursor).is(EmberAdjustablePistons.AIR_ROUTE_MARKER)
                    && this.bonded.add(cursor.asLong())) {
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
     * Flood-fills across face-adjacent bonded positions from start and unbonds the whole connected
     * group. Returns 0 when start is not bonded.
     */
    public int clearConnected(final BlockPos start) {
        if (!this.bonded.contains(start.asLong())) {
            return 0;
        }
        int removed = 0;
        final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start.immutable());
        while (!queue.isEmpty()) {
            final BlockPos pos = queue.removeFirst();
            // A position can be queued more than once; a failed remove skips repeats, so each is
            // counted once.
            if (!this.bonded.remove(pos.asLong())) {
                continue;
            }
            removed++;
            for (final Direction direction : Direction.values()) {
                final BlockPos adjacent = pos.relative(direction);
                if (this.bonded.contains(adjacent.asLong())) {
                    queue.addLast(adjacent);
                }
            }
        }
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
        final List<Long> moved = new ArrayList<>();
        for (final BlockPos source : sources) {
            if (this.bonded.remove(source.asLong())) {
                moved.add(source.offset(dx, dy, dz).asLong());
            }
        }
        if (!moved.isEmpty()) {
            this.bonded.addAll(moved);
            this.setDirty();
        }
    }

    public void removeMissingBlocks(final ServerLevel level) {
        // Drops bonds whose block has turned to air, so a bond never holds an empty position.
        if (this.bonded.removeIf(key -> level.getBlockState(BlockPos.of(key)).isAir())) {
            this.setDirty();
        }
    }
}
