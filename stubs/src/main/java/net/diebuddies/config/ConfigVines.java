// Stand-in for Physics Mod's vine configuration: the per-block physics settings, chains among them.
package net.diebuddies.config;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class ConfigVines {
    public static final Map<Block, Object> configSettings = new LinkedHashMap<>();

    static {
        configSettings.put(Blocks.CHAIN, new VineSettings(true));
    }

    private ConfigVines() {
    }

    public record VineSettings(boolean simulated) {
    }
}
