// Stand-in for Minecraft's saved data storage: caches SavedData per type and keeps each in a JSON file.
package net.minecraft.world.level.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SavedDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(SavedDataStorage.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path folder;
    private final Map<Identifier, Entry<?>> cache = new LinkedHashMap<>();

    /** The folder may not exist yet; it is created on the first save. */
    public SavedDataStorage(Path folder) {
        this.folder = folder;
    }

    /** Returns the cached data, else loads it from its file, else creates a fresh one. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        Entry<?> cached = cache.get(type.id());
        if (cached != null) {
            return (T) cached.data();
        }
        T data = load(type);
        cache.put(type.id(), new Entry<>(type, data));
        return data;
    }

    /** Writes every dirty entry to its file and clears its dirty mark; failed writes stay dirty. */
    public void saveAll() {
        for (Entry<?> entry : cache.values()) {
            if (entry.data().isDirty()) {
                save(entry);
            }
        }
    }

    private <T extends SavedData> T load(SavedDataType<T> type) {
        Path file = fileFor(type.id());
        if (Files.isRegularFile(file)) {
            try {
                JsonElement json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                // The type's dataFixType is never applied here, so files are decoded as written;
                // Minecraft's storage first upgrades old data with the data fixer.
                T data = type.codec().decode(json);
                if (data == null) {
                    throw new IllegalArgumentException("Codec returned no data");
                }
                return data;
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Could not load saved data {} from {}, starting fresh", type.id(), file, e);
            }
        }
        return type.constructor().get();
    }

    private <T extends SavedData> void save(Entry<T> entry) {
        Path file = fileFor(entry.type().id());
        try {
            String text = GSON.toJson(entry.type().codec().encode(entry.data()));
            Files.createDirectories(file.getParent());
            Files.writeString(file, text, StandardCharsets.UTF_8);
            entry.data().setDirty(false);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not save saved data {} to {}", entry.type().id(), file, e);
        }
    }

    private Path fileFor(Identifier id) {
        return folder.resolve(id.getNamespace()).resolve(id.getPath() + ".json");
    }

    private record Entry<T extends SavedData>(SavedDataType<T> type, T data) {
    }
}
