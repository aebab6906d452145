/*
 * Keeps per-level saved data that maps each piston position, packed with BlockPos.asLong, to three
 * ordered lists of packed positions: a route path, its current markers and a marker blueprint. The
 * codec flattens the three maps into one string-keyed map whose keys are a prefix plus the decimal
 * piston position, and loading splits them back apart. Callers get the shared instance through
 * get, change it through the save, remember and clear methods, which mark it dirty, and read fresh
 * BlockPos lists from the getters. removeMissingPistons drops every entry whose position no longer
 * holds an adjustable piston.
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

public final class PistonRouteData extends SavedData
{
    /**
     * The prefixes keep the three maps apart inside one flat serialized map; a path for a piston
     * whose packed position is 123 is stored under "path:123".
     */
    private static final String PATH_PREFIX = "path:";
    private static final String MARKER_PREFIX = "marker:";
    private static final String BLUEPRINT_PREFIX = "blueprint:";
    /**
     * Strings map to lists of longs on disk, and fromSerialized and toSerialized convert between
     * that flat form and the three typed maps.
     */
    private static final Codec<PistonRouteData> CODEC = Codec.unboundedMap(Codec.STRING, Codec.LONG.listOf())
            .xmap(PistonRouteData::fromSerialized, PistonRouteData::toSerialized);
    /**
     * PistonRouteData::new supplies an empty instance when the level has no stored data yet.
     */
    private static final SavedDataType<PistonRouteData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ember_adjustable_pistons", "piston_routes"),
            PistonRouteData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /**
     * Keys are the piston's packed position, and values keep the order the positions were given
     * in.
     */
    private final Map<Long, List<Long>> paths = new HashMap<>();
    private final Map<Long, List<Long>> markers = new HashMap<>();
    /**
     * Blueprints outlive routes: saveRoute and clearRoute never touch this map, and only clearAll
     * and removeMissingPistons remove from it.
     */
    private final Map<Long, List<Long>> markerBlueprints = new HashMap<>();

    public static PistonRouteData get(ServerLevel level)
    {
        // Returns the instance already held by this level's data storage, or loads or creates one,
        // so every caller on a level shares the same maps.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private static PistonRouteData fromSerialized(Map<String, List<Long>> serialized)
    {
        PistonRouteData data = new PistonRouteData();

        for (Map.Entry<String, List<Long>> entry : serialized.entrySet())
        {
            String key = entry.getKey();
            // A suffix that is not a valid long throws NumberFormatException and only that entry
            // is skipped; keys with none of the three prefixes are ignored without error.
            try
            {
                if (key.startsWith(PATH_PREFIX))
                {
                    // Copying into an ArrayList gives each stored list its own mutable storage,
                    // separate from the decoded value.
                    data.paths.put(Long.parseLong(key.substring(PATH_PREFIX.length())), new ArrayList<>(entry.getValue()));
                }
                else if (key.startsWith(MARKER_PREFIX))
                {
                    data.markers.put(Long.parseLong(key.substring(MARKER_PREFIX.length())), new ArrayList<>(entry.getValue()));
                }
                else if (key.startsWith(BLUEPRINT_PREFIX))
                {
                    data.markerBlueprints.put(Long.parseLong(key.substring(BLUEPRINT_PREFIX.length())), new ArrayList<>(entry.getValue()));
                }
            }
            catch (NumberFormatException ignored)
            {
            }
        }

        // Pistons with markers but no stored blueprint take their markers as the blueprint
        data.markers.forEach((pistonPos, markerPositions) -> data.markerBlueprints.putIfAbsent(pistonPos, new ArrayList<>(markerPositions)));
        return data;
    }

    private Map<String, List<Long>> toSerialized()
    {
        Map<String, List<Long>> serialized = new HashMap<>();
        // Key format must match the parsing in fromSerialized: prefix followed by Long's decimal
        // form, which may include a minus sign.
        this.paths.forEach((pistonPos, path) -> serialized.put(PATH_PREFIX + pistonPos, List.copyOf(path)));
        this.markers.forEach((pistonPos, markerList) -> serialized.put(MARKER_PREFIX + pistonPos, List.copyOf(markerList)));
        this.markerBlueprints.forEach((pistonPos, markerList) -> serialized.put(BLUEPRINT_PREFIX + pistonPos, List.copyOf(markerList)));
        return serialized;
    }

    /**
     * The path is always replaced; an empty marker list removes the marker entry rather than
     * storing an empty one, and the blueprint is left as it was.
     */
    public void saveRoute(BlockPos pistonPos, List<BlockPos> path, List<BlockPos> markerPositions)
    {
        this.paths.put(pistonPos.asLong(), toLongs(path));
        if (markerPositions.isEmpty())
        {
            this.markers.remove(pistonPos.asLong());
        }
        else
        {
            this.markers.put(pistonPos.asLong(), toLongs(markerPositions));
        }

        this.setDirty();
    }

    /**
     * An empty list returns early, so an existing blueprint is never overwritten with nothing and
     * the data is not marked dirty.
     */
    public void rememberMarkers(BlockPos pistonPos, List<BlockPos> markerPositions)
    {
        if (markerPositions.isEmpty())
        {
            return;
        }

        this.markerBlueprints.put(pistonPos.asLong(), toLongs(markerPositions));
        this.setDirty();
    }

    /**
     * Absent and empty entries both come back as List.of(); otherwise a new list is built, so
     * changing the result does not alter the stored data.
     */
    public List<BlockPos> getPath(BlockPos pistonPos)
    {
        return toPositions(this.paths.get(pistonPos.asLong()));
    }

    public List<BlockPos> getMarkers(BlockPos pistonPos)
    {
        return toPositions(this.markers.get(pistonPos.asLong()));
    }

    public List<BlockPos> getMarkerBlueprint(BlockPos pistonPos)
    {
        return toPositions(this.markerBlueprints.get(pistonPos.asLong()));
    }

    /**
     * Unlike clearAll, this keeps the marker blueprint, and it marks dirty only when a path or
     * marker entry actually existed.
     */
    public void clearRoute(BlockPos pistonPos)
    {
        boolean changed = this.paths.remove(pistonPos.asLong()) != null;
        changed |= this.markers.remove(pistonPos.asLong()) != null;
        if (changed)
        {
            this.setDirty();
        }
    }

    public void clearAll(BlockPos pistonPos)
    {
        boolean changed = this.paths.remove(pistonPos.asLong()) != null;
        changed |= this.markers.remove(pistonPos.asLong()) != null;
        changed |= this.markerBlueprints.remove(pistonPos.asLong()) != null;
        if (changed)
        {
            this.setDirty();
        }
    }

    public void removeMissingPistons(ServerLevel level)
    {
        // Marker keys are not added because markers are only written by saveRoute together with a
        // path. Copying into a new set lets the maps be changed inside the loop without iterating
        // over their own key views.
        Set<Long> keys = new HashSet<>(this.paths.keySet());
        keys.addAll(this.markerBlueprints.keySet());
        boolean changed = false;

        for (long key : keys)
        {
            BlockPos pistonPos = BlockPos.of(key);
            if (!EmberAdjustablePistons.isAdjustablePiston(level.getBlockState(pistonPos)))
            {
                changed |= this.paths.remove(key) != null;
                changed |= this.markers.remove(key) != null;
                changed |= this.markerBlueprints.remove(key) != null;
            }
        }

        if (changed)
        {
            this.setDirty();
        }
    }

    /**
     * Packs each position in list order; an empty input gives an empty list.
     */
    private static List<Long> toLongs(List<BlockPos> positions)
    {
        List<Long> values = new ArrayList<>(positions.size());
        for (BlockPos pos : positions)
        {
            values.add(pos.asLong());
        }
        return values;
    }

    private static List<BlockPos> toPositions(List<Long> values)
    {
        // A null here comes from get on a piston with no entry.
        if (values == null || values.isEmpty())
        {
            return List.of();
        }

        List<BlockPos> positions = new ArrayList<>(values.size());
        for (long value : values)
        {
            positions.add(BlockPos.of(value));
        }
        return positions;
    }
}
