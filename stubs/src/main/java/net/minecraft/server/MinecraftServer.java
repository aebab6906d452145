// Stand-in for Minecraft's MinecraftServer: one level and its players, ticked and saved on demand.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.thread.BlockableEventLoop;

public class MinecraftServer extends BlockableEventLoop<Runnable> {
    private final ServerLevel overworld;
    private final Path blocksFile;
    private final List<ServerPlayer> players = new ArrayList<>();

    /** The world's saved data lives in worldFolder/data, its blocks in worldFolder/blocks.json. */
    public MinecraftServer(Path worldFolder) {
        // Only this one level exists here; Minecraft's server also loads the Nether and the End.
        this.overworld = new ServerLevel(this, worldFolder.resolve("data"));
        this.blocksFile = worldFolder.resolve("blocks.json");
        overworld.loadBlocks(blocksFile);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
        overworld.addFreshEntity(player);
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** One game tick: the level ticks, then the end-of-level-tick handlers run. */
    public void tickServer() {
        overworld.tick();
        ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(overworld);
    }

    public void saveEverything() {
        overworld.saveBlocks(blocksFile);
        overworld.getDataStorage().saveAll();
    }
}
