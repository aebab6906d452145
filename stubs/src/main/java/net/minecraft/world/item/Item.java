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

    /**
     * A null id is accepted here, unlike Minecraft, which throws when the item id is not set.
     */
    public Item(Properties properties) {
        this.id = properties.id;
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

        public Properties setId(ResourceKey<Item> key) {
            this.id = key;
            return this;
        }

        /**
         * Ignored in this stub, unlike Minecraft, where it sets the maximum stack size.
         */
        public Properties stacksTo(int size) {
            return this;
        }

        public Properties enchantable(int value) {
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            return this;
        }
    }
}
