/*
 * Tests persistence of per-piston data. One world writes lengths, capacities, push limits, rider
 * and pump modes, routes, bonds and anchors, then calls saveEverything. A second TestWorld opened
 * on the same folder must read them all back. Other tests write the JSON files directly, at
 * data/<MOD_ID>/<name>.json, with keys that are BlockPos.asLong in decimal. Loading skips bad keys
 * and clamps out-of-range values, and saving leaves out default values. An older boolean pump
 * format must still decode.
 */
package com.ixtero.adjustablepistons;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SavedDataTest {
    /**
     * Three neighbouring positions along x; json() swaps the placeholders P1, P2 and P3 for their
     * numeric keys.
     */
    private static final BlockPos P1 = new BlockPos(3, 64, -7);
    private static final BlockPos P2 = new BlockPos(4, 64, -7);
    private static final BlockPos P3 = new BlockPos(5, 64, -7);

    @Test
    void settingsComeBackFromTheSameFolderAfterASave(@TempDir Path folder) {
        TestWorld world = TestWorld.create(folder);
        BlockPos pos = world.piston(P1, Direction.EAST, 7);
        PistonCapacityData.get(world.level).setLimit(pos, 4000);
        PistonPushLimitData.get(world.level).setLimit(pos, 50, 4000);
        PistonModeData.get(world.level).setRiderEnabled(pos, true);
        // A single toggle from the default mode reads back as PistonPumpData.REMOVE after the
        // reload.
        PistonPumpData.get(world.level).toggle(pos);
        List<BlockPos> path = List.of(pos.relative(Direction.EAST), pos.relative(Direction.EAST, 2), pos.relative(Direction.EAST, 2).above());
        // A three-cell path that turns up at its second cell, with a marker recorded at that turn.
        PistonRouteData.get(world.level).saveRoute(pos, path, List.of(pos.relative(Direction.EAST, 2)));
        world.set(pos.above(), Blocks.STONE);
        world.set(pos.above().relative(Direction.NORTH), Blocks.STONE);
        // The two stone blocks placed just above are bonded, and the asserted result is 2.
        assertEquals(2, PistonBondData.get(world.level).bondBox(world.level, pos.above(), pos.above().relative(Direction.NORTH)));
        PistonRiderAnchorData.get(world.level).toggle(pos.above());
        world.server.saveEverything();

        TestWorld again = TestWorld.create(folder);
        // The blocks came back too, so the periodic cleanup of settings without their block keeps them.
        again.tick(200);
        assertEquals(7, PistonLengthData.get(again.level).getLength(pos));
        assertEquals(4000, PistonCapacityData.get(again.level).getLimit(pos));
        assertEquals(50, PistonPushLimitData.get(again.level).getLimit(pos, 4000));
        assertTrue(PistonModeData.get(again.level).isRiderEnabled(pos));
        assertEquals(PistonPumpData.REMOVE, PistonPumpData.get(again.level).getMode(pos));
        assertEquals(path, PistonRouteData.get(again.level).getPath(pos));
        assertEquals(List.of(pos.relative(Direction.EAST, 2)), PistonRouteData.get(again.level).getMarkers(pos));
        assertEquals(List.of(pos.relative(Direction.EAST, 2)), PistonRouteData.get(again.level).getMarkerBlueprint(pos));
        // The group id is looked up again after the reload, and its members are compared as a set
        // so that order does not matter.
        int group = PistonBondData.get(again.level).groupAt(pos.above());
        assertEquals(Set.of(pos.above(), pos.above().relative(Direction.NORTH)), Set.copyOf(PistonBondData.get(again.level).positionsInGroup(group)));
        assertTrue(PistonRiderAnchorData.get(again.level).isAnchor(pos.above()));
    }

    @Test
    void anArmEndingWhereItsRouteTurnsStillStandsAfterARestart(@TempDir Path folder) {
        TestWorld world = TestWorld.create(folder);
        // With length 2 the arm ends exactly on the corner marker at +2, so the head stands there
        // facing up.
        BlockPos pos = world.piston(P1, Direction.EAST, 2);
        BlockPos corner = pos.relative(Direction.EAST, 2);
        world.set(corner, EmberAdjustablePistons.AIR_ROUTE_MARKER);
        world.set(corner.above(), EmberAdjustablePistons.AIR_ROUTE_MARKER);
        world.set(pos.relative(Direction.WEST), Blocks.REDSTONE_BLOCK);
        world.tick(40);
        assertEquals(Direction.UP, world.get(corner).getValue(LongPistonHeadBlock.FACING));
        world.server.saveEverything();

        TestWorld again = TestWorld.create(folder);
        again.tick(1);
        // One tick after the restart, the head and the connector are still in place.
        assertTrue(again.get(corner).is(EmberAdjustablePistons.LONG_PISTON_HEAD));
        assertTrue(again.get(pos.relative(Direction.EAST)).is(EmberAdjustablePistons.LONG_PISTON_BASE_CONNECTOR));
    }

    @Test
    void loadSkipsBadKeysClampsValuesAndDropsDefaults(@TempDir Path folder) throws Exception {
        // The files are written before the world is created so that it loads them. Key 'x' is not
        // a number and is skipped. Length 20000 is clamped to UPGRADED_PUSH_LIMIT, which the save
        // shows as 10000, and neither 1 nor -4 remains in the saved file.
        write(folder, "piston_lengths", "{'x': 5, 'P1': 20000, 'P2': 1, 'P3': -4}");
        // Capacity 50000 is clamped to 10000, while 1000 and 500 are missing from the saved file.
        write(folder, "piston_capacities", "{'x': 5000, 'P1': 50000, 'P2': 1000, 'P3': 500}");
        // Push limit 50000 is clamped to 10000, and 0 comes back as 1 after the save.
        write(folder, "piston_push_limits", "{'x': 3, 'P1': 50000, 'P2': 0}");
        // Pump value 4 reads as REMOVE and is kept; 7 is missing from the saved file.
        write(folder, "piston_pumps", "{'x': 4, 'P1': 4, 'P2': 7}");
        TestWorld world = TestWorld.create(folder);
        assertEquals(EmberAdjustablePistons.UPGRADED_PUSH_LIMIT, PistonLengthData.get(world.level).getLength(P1));
        assertEquals(EmberAdjustablePistons.UPGRADED_PUSH_LIMIT, PistonCapacityData.get(world.level).getLimit(P1));
        assertEquals(EmberAdjustablePistons.UPGRADED_PUSH_LIMIT, PistonPushLimitData.get(world.level).getLimit(P1, 20000));
        assertEquals(PistonPumpData.REMOVE, PistonPumpData.get(world.level).getMode(P1));

        // Setting a default stores nothing; what each file holds after the next save is what was kept.
        PistonLengthData.get(world.level).setLength(P3, 1);
        PistonCapacityData.get(world.level).setLimit(P3, 1000);
        // A push limit equal to the capacity of 1000 counts as the default, so nothing is stored
        // for P3.
        PistonPushLimitData.get(world.level).setLimit(P3, 1000, 1000);
        PistonPumpData.get(world.level).setMode(P3, PistonPumpData.OFF);
        world.server.saveEverything();
        assertEquals(json("{'P1': 10000}"), read(folder, "piston_lengths"));
        assertEquals(json("{'P1': 10000}"), read(folder, "piston_capacities"));
        assertEquals(json("{'P1': 10000, 'P2': 1}"), read(folder, "piston_push_limits"));
        assertEquals(json("{'P1': 4}"), read(folder, "piston_pumps"));

        // The older pump format, a map of booleans, loads without failing and reads as OFF.
        Field field = PistonPumpData.class.getDeclaredField("TYPE");
        field.setAccessible(true);
        SavedDataType<?> type = (SavedDataType<?>) field.get(null);
        PistonPumpData legacy = (PistonPumpData) assertDoesNotThrow(() -> type.codec().decode(json("{'P1': true}")));
        assertEquals(PistonPumpData.OFF, legacy.getMode(P1));
    }

    private static JsonElement json(String text) {
        // Single quotes become double quotes so the test strings stay readable, and the P1 to P3
        // placeholders become numeric keys.
        return JsonParser.parseString(text.replace('\'', '"').replace("P1", key(P1)).replace("P2", key(P2)).replace("P3", key(P3)));
    }

    private static String key(BlockPos pos) {
        // BlockPos.asLong written in decimal, which is the key format the saved files use.
        return Long.toString(pos.asLong());
    }

    private static Path file(Path folder, String name) {
        // The path layout is folder, then data, then the mod id, then name.json.
        return folder.resolve("data").resolve(EmberAdjustablePistons.MOD_ID).resolve(name + ".json");
    }

    private static void write(Path folder, String name, String text) throws IOException {
        // A fresh temporary folder has no data directory, so the parents are created before
        // writing.
        Files.createDirectories(file(folder, name).getParent());
        Files.writeString(file(folder, name), json(text).toString());
    }

    private static JsonElement read(Path folder, String name) throws IOException {
        // Parsing before comparing means whitespace and key order in the saved file do not affect
        // the assertions.
        return JsonParser.parseString(Files.readString(file(folder, name)));
    }
}
