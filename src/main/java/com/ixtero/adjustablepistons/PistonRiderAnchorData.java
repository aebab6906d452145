/*
 * Persists, per level, the set of packed block positions marked as rider anchors, stored as a
 * plain list of longs. `toggle` flips one position's mark. `remap` carries marks along when blocks
 * move, and `removeMissingBlocks` drops marks whose block has become air; each of these marks the
 * data dirty when it changes the set, so the storage saves it.
 */
package com.ixtero.adjustablepistons;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PistonRiderAnchorData extends SavedData {
    /**
     * A saved list holding duplicates collapses to single entries on load, because it goes into a
     * set.
     */
    private static final Codec<PistonRiderAnchorData> CODEC = Codec.LONG.listOf()
            .xmap(PistonRiderAnchorData::fromSerialized, PistonRiderAnchorData::toSerialized);
    private static final SavedDataType<PistonRiderAnchorData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "piston_rider_anchors"),
            PistonRiderAnchorData::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final Set<Long> anchors = new HashSet<>();

    public static PistonRiderAnchorData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private static PistonRiderAnchorData fromSerialized(List<Long> values) {
        PistonRiderAnchorData data = new PistonRiderAnchorData();
        data.anchors.addAll(values);
        return data;
    }

    private List<Long> toSerialized() {
        return new ArrayList<>(anchors);
    }

    public boolean isAnchor(BlockPos pos) { return anchors.contains(pos.asLong()); }

    public boolean toggle(BlockPos pos) {
        boolean enabled;
        // The result of `remove` shows whether the position was marked: if so, it is now unmarked
        // and the method returns false; if not, it is added and the method returns true. The data
        // is marked dirty either way.
        if (anchors.remove(pos.asLong())) enabled = false;
        else { anchors.add(pos.asLong()); enabled = true; }
        setDirty();
        return enabled;
    }

    public void remap(Map<Long, Long> positions) {
        // All source positions are removed before any target is added, so a chain resolves
        // correctly: with anchors at A and B and the map {A→B, B→C}, the result is {B, C}. Adding
        // targets inside the loop could give {C}, depending on map order.
        List<Long> movedTargets = new ArrayList<>();
        for (Map.Entry<Long, Long> entry : positions.entrySet()) {
            if (anchors.remove(entry.getKey())) movedTargets.add(entry.getValue());
        }
        if (!movedTargets.isEmpty()) { anchors.addAll(movedTargets); setDirty(); }
    }

    public void removeMissingBlocks(ServerLevel level) {
        // Only air counts as missing, so an anchor survives if its block is replaced by any
        // non-air block.
        if (anchors.removeIf(key -> level.getBlockState(BlockPos.of(key)).isAir())) {
            setDirty();
        }
    }
}
