// Stand-in for Minecraft's DataComponents: the item stack data kinds the program reads.
package net.minecraft.core.component;

import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = DataComponentType.named("minecraft:enchantments");

    private DataComponents() {
    }
}
