// Stand-in for Minecraft's Enchantment: a data-driven enchantment as read from its JSON.
package net.minecraft.world.item.enchantment;

import com.google.gson.JsonObject;

public final class Enchantment {
    private final int maxLevel;

    public Enchantment(JsonObject definition) {
        this.maxLevel = definition.has("max_level") ? definition.get("max_level").getAsInt() : 1;
    }

    public int getMaxLevel() {
        return maxLevel;
    }
}
