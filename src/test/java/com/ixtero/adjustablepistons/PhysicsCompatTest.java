/*
 * Checks how long pistons interact with the vine physics settings map, ConfigVines.configSettings.
 * While an arm extends, the Blocks.CHAIN entry is absent from that map, and afterwards it returns
 * as VineSettings(true). Other entries are left alone. For a length-20 piston the pause lasts 26
 * ticks, that is, the length plus 6. The map is static and shared between tests, so freshWorld
 * first ends any pause an earlier test left running.
 */
package com.ixtero.adjustablepistons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.diebuddies.config.ConfigVines;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class PhysicsCompatTest {
    /**
     * A marker entry for oak logs, used to show that only the chain entry is touched; comparisons
     * use equals.
     */
    private static final Object LOG_SETTINGS = new ConfigVines.VineSettings(false);

    @Test
    void extendingLongPistonPausesChainPhysicsForLengthPlusSixTicks() {
        TestWorld world = freshWorld();
        ConfigVines.configSettings.put(Blocks.OAK_LOG, LOG_SETTINGS);

        BlockPos pos = world.piston(new BlockPos(0, 64, 0), Direction.EAST, 20);
        // Here power comes from the block below, which lies beside the east-facing arm's path.
        world.set(pos.below(), Blocks.REDSTONE_BLOCK);
        assertFalse(ConfigVines.configSettings.containsKey(Blocks.CHAIN));
        assertEquals(LOG_SETTINGS, ConfigVines.configSettings.get(Blocks.OAK_LOG));

        // With length 20 the pause runs 20 + 6 = 26 ticks, so the chain entry is still missing
        // after 25 ticks and returns on the 26th.
        world.tick(25);
        assertFalse(ConfigVines.configSettings.containsKey(Blocks.CHAIN));
        world.tick(1);
        assertEquals(new ConfigVines.VineSettings(true), ConfigVines.configSettings.get(Blocks.CHAIN));
    }

    @Test
    void longerPauseOutlastsShorterOneAndLeavingTheWorldEndsIt() {
        TestWorld world = freshWorld();
        // The long pause started here would run 26 ticks.
        BlockPos longPiston = world.piston(new BlockPos(40, 64, 0), Direction.EAST, 20);
        world.set(longPiston.below(), Blocks.REDSTONE_BLOCK);
        world.tick(5);
        // The short piston starts 5 ticks later, so its 2 + 6 = 8 tick pause would end at tick 13.
        // At tick 15 the chain entry is still absent because the longer pause is still running.
        BlockPos shortPiston = world.piston(new BlockPos(40, 70, 0), Direction.EAST, 2);
        world.set(shortPiston.below(), Blocks.REDSTONE_BLOCK);
        world.tick(10);
        assertFalse(ConfigVines.configSettings.containsKey(Blocks.CHAIN));

        // Disconnecting and running one client tick ends the pause at once, well before tick 26.
        world.client.disconnect();
        world.client.tick();
        assertTrue(ConfigVines.configSettings.containsKey(Blocks.CHAIN));
    }

    @Test
    void lookingAtAnExtendedArmOrRetractingItLeavesChainPhysicsOn() {
        TestWorld world = freshWorld();
        BlockPos pos = world.piston(new BlockPos(80, 64, 0), Direction.EAST, 20);
        world.set(pos.below(), Blocks.REDSTONE_BLOCK);
        // After 26 ticks the length-20 pause is over and the chain entry is back.
        world.tick(26);
        assertTrue(ConfigVines.configSettings.containsKey(Blocks.CHAIN));

        world.moveTo(Vec3.atCenterOf(pos).add(0, 2, 0));
        world.lookAt(pos);
        // Looking at the extended arm for 60 ticks does not start a new pause.
        world.tick(60);
        assertTrue(ConfigVines.configSettings.containsKey(Blocks.CHAIN));

        world.set(pos.below(), Blocks.AIR);
        // Retracting does not remove the chain entry either.
        world.tick(2);
        assertTrue(ConfigVines.configSettings.containsKey(Blocks.CHAIN));
    }

    /** A client tick outside any world first ends a pause that another test's piston started. */
    private static TestWorld freshWorld() {
        Minecraft.getInstance().disconnect();
        Minecraft.getInstance().tick();
        return TestWorld.create();
    }
}
