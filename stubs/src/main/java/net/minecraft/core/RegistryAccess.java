// Stand-in for Minecraft's RegistryAccess: the data-driven registries, read from the data packs on the class path.
package net.minecraft.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantment;

public interface RegistryAccess extends HolderLookup.Provider {
    /**
     * Entries of a data-driven registry live at data/<namespace>/<registry path>/<path>.json on the
     * class path; a key with no such file is missing.
     */
    static RegistryAccess fromDataPacks() {
        // Only the enchantment registry is served, and any other registry key gives an empty
        // lookup, unlike the game, which holds every data-driven registry.
        Map<ResourceKey<?>, HolderLookup.RegistryLookup<?>> lookups = new HashMap<>();
        lookups.put(Registries.ENCHANTMENT, new DataPackLookup<>(Enchantment::new));
        return new RegistryAccess() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
                return Optional.ofNullable((HolderLookup.RegistryLookup<T>) lookups.get(registryKey));
            }
        };
    }

    final class DataPackLookup<T> implements HolderLookup.RegistryLookup<T> {
        private final Function<JsonObject, T> reader;
        private final Map<ResourceKey<T>, Holder.Reference<T>> loaded = new HashMap<>();

        private DataPackLookup(Function<JsonObject, T> reader) {
            this.reader = reader;
        }

        @Override
        public synchronized Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
            Holder.Reference<T> cached = loaded.get(key);
            if (cached != null) {
                return Optional.of(cached);
            }
            // Each entry is read from its JSON file on first request and then cached, instead of
            // all entries being loaded up front.
            String path = "data/" + key.location().getNamespace() + "/" + key.registry().getPath() + "/"
                    + key.location().getPath() + ".json";
            try (InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
                if (stream == null) {
                    return Optional.empty();
                }
                JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
                Holder.Reference<T> reference = new Holder.Reference<>(key, reader.apply(json));
                loaded.put(key, reference);
                return Optional.of(reference);
            } catch (IOException exception) {
                throw new IllegalStateException("Unable to read " + path, exception);
            }
        }
    }
}
