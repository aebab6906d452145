// Stand-in for Minecraft's Enchantment: a data-driven enchantment as read from its JSON.
package net.minecraft.world.item.enchantment;

import com.google.gson.JsonObject;

public final class Enchantment {
    private final JsonObject definition;

    public Enchantment(JsonObject definition) {
        this.definition = definition;
    }

    @Override
    public String toString() {
        return "Enchantment" + definition;
    }
}
