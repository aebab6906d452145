// Stand-in for Minecraft's ServerLevel: the authoritative level, with its saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.SavedDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final SavedDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, Path dataFolder) {
        super(new Contents());
        this.server = server;
        this.dataStorage = new SavedDataStorage(dataFolder);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public SavedDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** Advances game time and ticks every entity. */
    public void tick() {
        advanceGameTime();
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
    }

    /** Shares this level's contents with a client-side view of it. */
    public Contents contents() {
        return contents;
    }
}
