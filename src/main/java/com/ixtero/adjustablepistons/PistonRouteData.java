/*
 * Keeps, for each piston position, a recorded path of cells, a list of current marker positions
 * and a remembered marker blueprint, and saves all three with the level. The three tables share
 * one flat saved map whose keys carry a prefix naming the table plus the piston's packed position.
 * saveRoute and rememberMarkers write routes; clearRoute, clearAll and forgetMarker remove them;
 * removeMissingPistons prunes pistons whose block is gone. Reads return BlockPos lists built fresh
 * from the stored longs.
 */
package com.ixtero.adjustablepistons;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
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

public final class PistonRouteData extends SavedData {
    /**
     * Key prefixes that tell the three tables apart in the saved map, for example "path:" followed
     * by the decimal packed position.
     */
    private static final String PATH_PREFIX = "path:";
    private static final String MARKER_PREFIX = "marker:";
    private static final String BLUEPRINT_PREFIX = "blueprint:";

    /**
     * Each table entry is saved as a list of packed positions under its prefixed key.
     */
    private static final Codec<PistonRouteData> CODEC = Codec.unboundedMap(Codec.STRING, Codec.LONG.listOf())
            .xmap(PistonRouteData::fromSerialized, PistonRouteData::toSerialized);
    private static final SavedDataType<PistonRouteData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "piston_routes"),
            PistonRouteData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    // Recorded path cells, keyed by piston position.
    private final Map<Long, List<Long>> paths = new HashMap<>();

    // Current marker positions, keyed by piston position.
    private final Map<Long, List<Long>> markers = new HashMap<>();

    // Remembered marker layout. Kept by clearRoute, removed by clearAll or when
    // the piston is gone.
    private final Map<Long, List<Long>> markerBlueprints = new HashMap<>();

    public static PistonRouteData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Keys with an unknown prefix or a number that cannot be parsed are skipped. Values are copied
     * into ArrayLists so that removeValue can later edit them in place with removeIf.
     */
    private static PistonRouteData fromSerialized(Map<String, List<Long>> serialized) {
        PistonRouteData data = new PistonRouteData();
        for (Map.Entry<String, List<Long>> entry : serialized.entrySet()) {
            String key = entry.getKey();
            try {
                if (key.startsWith(PATH_PREFIX)) {
                    data.paths.put(Long.parseLong(key.substring(PATH_PREFIX.length())), new ArrayList<>(entry.getValue()));
                } else if (key.startsWith(MARKER_PREFIX)) {
                    data.markers.put(Long.parseLong(key.substring(MARKER_PREFIX.length())), new ArrayList<>(entry.getValue()));
                } else if (key.startsWith(BLUEPRINT_PREFIX)) {
                    data.markerBlueprints.put(Long.parseLong(key.substring(BLUEPRINT_PREFIX.length())), new ArrayList<>(entry.getValue()));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        // Markers without a stored blueprint become their own blueprint.
        data.markers.forEach((key, value) -> data.markerBlueprints.putIfAbsent(key, new ArrayList<>(value)));
        return data;
    }

    private Map<String, List<Long>> toSerialized() {
        Map<String, List<Long>> serialized = new HashMap<>();
        // Each list is snapshotted so the saved map does not share lists with the live tables.
        paths.forEach((key, value) -> serialized.put(PATH_PREFIX + key, List.copyOf(value)));
        markers.forEach((key, value) -> serialized.put(MARKER_PREFIX + key, List.copyOf(value)));
        markerBlueprints.forEach((key, value) -> serialized.put(BLUEPRINT_PREFIX + key, List.copyOf(value)));
        return serialized;
    }

    /**
     * Always replaces the path, even with an empty list. An empty marker list removes the marker
     * entry instead of storing it. The blueprint is left unchanged.
     */
    public void saveRoute(BlockPos pistonPos, List<BlockPos> path, List<BlockPos> markersToSave) {
        paths.put(pistonPos.asLong(), toLongs(path));
        if (markersToSave.isEmpty()) {
            markers.remove(pistonPos.asLong());
        } else {
            markers.put(pistonPos.asLong(), toLongs(markersToSave));
        }
        setDirty();
    }

    public void rememberMarkers(BlockPos pistonPos, List<BlockPos> sparseMarkers) {
        long pistonKey = pistonPos.asLong();
        // An empty layout deletes the blueprint and marks the data dirty only if one existed.
        if (sparseMarkers.isEmpty()) {
            if (markerBlueprints.remove(pistonKey) != null) {
                setDirty();
            }
            return;
        }
        List<Long> next = toLongs(sparseMarkers);
        // put returns the previous list, so the data is marked dirty only when the layout actually
        // changed, including the first time a layout is stored, when the previous value is null.
        if (!next.equals(markerBlueprints.put(pistonKey, next))) {
            setDirty();
        }
    }

    public List<BlockPos> getPath(BlockPos pistonPos) {
        // A piston with no entry gets an immutable empty list; otherwise the result is a new list.
        return toPositions(paths.get(pistonPos.asLong()));
    }

    public List<BlockPos> getMarkers(BlockPos pistonPos) {
        return toPositions(markers.get(pistonPos.asLong()));
    }

    public List<BlockPos> getMarkerBlueprint(BlockPos pistonPos) {
        return toPositions(markerBlueprints.get(pistonPos.asLong()));
    }

    /**
     * Scans every other piston's path linearly, so the cost grows with the total number of
     * recorded cells.
     */
    public boolean isPathCellOwnedByAnother(BlockPos pistonPos, BlockPos cellPos) {
        long ownerKey = pistonPos.asLong();
        long cellKey = cellPos.asLong();
        for (Map.Entry<Long, List<Long>> entry : paths.entrySet()) {
            if (entry.getKey() != ownerKey && entry.getValue().contains(cellKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves the marker blueprint in place so the layout can be restored later; clearAll also
     * drops it.
     */
    public void clearRoute(BlockPos pistonPos) {
        boolean changed = paths.remove(pistonPos.asLong()) != null;
        changed |= markers.remove(pistonPos.asLong()) != null;
        if (changed) {
            setDirty();
        }
    }

    public void clearAll(BlockPos pistonPos) {
        boolean changed = paths.remove(pistonPos.asLong()) != null;
        changed |= markers.remove(pistonPos.asLong()) != null;
        changed |= markerBlueprints.remove(pistonPos.asLong()) != null;
        if (changed) {
            setDirty();
        }
    }

    /**
     * Removes this marker position from every piston's marker list and blueprint, not just from
     * one piston's.
     */
    public void forgetMarker(BlockPos markerPos) {
        long marker = markerPos.asLong();
        boolean changed = removeValue(markers, marker);
        changed |= removeValue(markerBlueprints, marker);
        if (changed) {
            setDirty();
        }
    }

    public void removeMissingPistons(ServerLevel level) {
        // Candidate pistons are those with a path or a blueprint, copied into a set so the maps
        // can be changed during the loop.
        Set<Long> keys = new HashSet<>(paths.keySet());
        keys.addAll(markerBlueprints.keySet());
        boolean changed = false;
        for (long key : keys) {
            BlockPos pos = BlockPos.of(key);
            if (!EmberAdjustablePistons.isAdjustablePiston(level.getBlockState(pos))) {
                changed |= paths.remove(key) != null;
                changed |= markers.remove(key) != null;
                changed |= markerBlueprints.remove(key) != null;
            }
        }
        if (changed) {
            setDirty();
        }
    }

    private static List<Long> toLongs(List<BlockPos> positions) {
        List<Long> values = new ArrayList<>(positions.size());
        for (BlockPos pos : positions) {
            values.add(pos.asLong());
        }
        return values;
    }

    /**
     * Removes every occurrence of value from each list. Lists left empty are collected and deleted
     * after the loop, which avoids modifying the map while it is iterated. The result reports only
     * element removals, so dropping a list that was already empty does not by itself return true.
     */
    private static boolean removeValue(Map<Long, List<Long>> routes, long value) {
        boolean changed = false;
        List<Long> emptyRoutes = new ArrayList<>();
        for (Map.Entry<Long, List<Long>> entry : routes.entrySet()) {
            if (entry.getValue().removeIf(marker -> marker == value)) {
                changed = true;
            }
            if (entry.getValue().isEmpty()) {
                emptyRoutes.add(entry.getKey());
            }
        }
        for (Long route : emptyRoutes) {
            routes.remove(route);
        }
        return changed;
    }

    private static List<BlockPos> toPositions(List<Long> values) {
        // Null and empty both map to List.of(), which cannot be modified.
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        List<BlockPos> positions = new ArrayList<>(values.size());
        for (long value : values) {
            positions.add(BlockPos.of(value));
        }
        return positions;
    }
}
