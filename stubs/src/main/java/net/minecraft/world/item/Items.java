// Stand-in for Minecraft's Items: the vanilla items the program and its tests use.
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", Item::new);
    public static final Item STONE = register("stone", properties -> new BlockItem(Blocks.STONE, properties));
    public static final Item PISTON = register("piston", properties -> new BlockItem(Blocks.PISTON, properties));
    public static final Item STICKY_PISTON = register("sticky_piston", properties -> new BlockItem(Blocks.STICKY_PISTON, properties));
    /**
     * A plain Item here, unlike Minecraft, where the crafter is a BlockItem that places its block
     * and shears are a ShearsItem.
     */
    public static final Item CRAFTER = register("crafter", Item::new);
    public static final Item SHEARS = register("shears", Item::new);

    private Items() {
    }

    private static Item register(String name, Function<Item.Properties, Item> factory) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(new Item.Properties().setId(key)));
    }
}
