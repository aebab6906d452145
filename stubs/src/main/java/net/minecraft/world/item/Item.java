// Stand-in for Minecraft's Item: an item type with its settings and use behaviour.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    private static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final ResourceKey<Item> id;
    private final int maxStackSize;
    private final int enchantability;

    public Item(Properties properties) {
        this.id = properties.id;
        this.maxStackSize = properties.maxStackSize;
        this.enchantability = properties.enchantability;
    }

    public static Item byBlock(Block block) {
        Item item = BY_BLOCK.get(block);
        return item == null ? Items.AIR : item;
    }

    static void bindBlock(Block block, Item item) {
        BY_BLOCK.put(block, item);
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public int getEnchantability() {
        return enchantability;
    }

    @Override
    public Item asItem() {
        return this;
    }

    @Override
    public String toString() {
        return id == null ? getClass().getSimpleName() : id.location().toString();
    }

    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;
        private int enchantability;

        public Properties setId(ResourceKey<Item> key) {
            this.id = key;
            return this;
        }

        public Properties stacksTo(int size) {
            this.maxStackSize = size;
            return this;
        }

        public Properties enchantable(int value) {
            this.enchantability = value;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            return this;
        }
    }
}
