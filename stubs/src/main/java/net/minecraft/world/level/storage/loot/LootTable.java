// Stand-in for Minecraft's LootTable: reads a block loot table from the data packs and gives one item per item entry.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class LootTable {
    private final List<Identifier> items;

    private LootTable(List<Identifier> items) {
        this.items = items;
    }

    /** Missing tables drop nothing. Entry conditions are not evaluated: nothing here explodes. */
    public static LootTable forBlock(Identifier blockId) {
        String path = "data/" + blockId.getNamespace() + "/loot_table/blocks/" + blockId.getPath() + ".json";
        List<Identifier> items = new ArrayList<>();
        try (InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (stream != null) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement pool : root.getAsJsonArray("pools")) {
                    for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
                        JsonObject object = entry.getAsJsonObject();
                        if ("minecraft:item".equals(object.get("type").getAsString())) {
                            items.add(Identifier.parse(object.get("name").getAsString()));
                        }
                    }
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to read " + path, exception);
        }
        return new LootTable(items);
    }

    /**
     * Unlike the real table, nothing is rolled: each call gives one stack of count one per item
     * entry, ignoring rolls, functions such as set_count and other entry kinds like alternatives,
     * so the result never varies.
     */
    public List<ItemStack> getRandomItems() {
        List<ItemStack> drops = new ArrayList<>();
        for (Identifier id : items) {
            Item item = BuiltInRegistries.ITEM.getValue(id);
            if (item != null) {
                drops.add(new ItemStack(item));
            }
        }
        return drops;
    }
}
