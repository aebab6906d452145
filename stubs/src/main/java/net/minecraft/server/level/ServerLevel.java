// Stand-in for Minecraft's ServerLevel: the authoritative level, with its saved data.
package net.minecraft.server.level;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.SavedDataStorage;

/**
 * Unlike Minecraft's ServerLevel, which keeps blocks in chunks saved as region files, this level
 * saves its blocks to one JSON file and loads them back from it, and its tick advances only game
 * time and entities, with no block ticks, weather or chunk work.
 */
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

    /** Writes every block as "namespace:path[property=value,...]" by packed position. */
    public void saveBlocks(Path file) {
        JsonObject json = new JsonObject();
        blockStates().forEach((pos, state) -> {
            List<String> values = new ArrayList<>();
            state.getValues().forEach((property, value) -> values.add(property.getName() + "=" + name(property, value)));
            String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            json.addProperty(Long.toString(pos), values.isEmpty() ? id : id + "[" + String.join(",", values) + "]");
        });
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(json));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Reads back what saveBlocks wrote, as chunks load: without neighbour updates. */
    public void loadBlocks(Path file) {
        if (!Files.exists(file)) {
            return;
        }
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                String text = entry.getValue().getAsString();
                int open = text.indexOf('[');
                Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(open < 0 ? text : text.substring(0, open)));
                BlockState state = block.defaultBlockState();
                if (open >= 0) {
                    for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
                        state = withValue(state, pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                    }
                }
                blockStates().put(Long.parseLong(entry.getKey()), state);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    private static BlockState withValue(BlockState state, String name, String value) {
        for (Property<?> property : state.getValues().keySet()) {
            if (property.getName().equals(name)) {
                return withNamedValue(state, property, value);
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withNamedValue(BlockState state, Property<T> property, String value) {
        for (T candidate : property.getPossibleValues()) {
            if (property.getName(candidate).equals(value)) {
                return state.setValue(property, candidate);
            }
        }
        return state;
    }

    /** Shares this level's contents with a client-side view of it. */
    public Contents contents() {
        // Minecraft's ServerLevel has no such method, and a client level there holds its own copy,
        // filled from network packets.
        return contents;
    }
}
