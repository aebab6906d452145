// Stand-in for Minecraft's Blocks: the vanilla blocks the program and its tests use, registered at start.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;

public final class Blocks {
    public static final Block AIR = register("air", Block::new, BlockBehaviour.Properties.of().air().noCollision().replaceable().noLootTable());
    public static final Block STONE = register("stone", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F));
    public static final Block OBSIDIAN = register("obsidian", Block::new, BlockBehaviour.Properties.of().strength(50.0F, 1200.0F).pushReaction(PushReaction.BLOCK));
    public static final Block BEDROCK = register("bedrock", Block::new, BlockBehaviour.Properties.of().strength(-1.0F, 3_600_000.0F));
    public static final Block OAK_LOG = register("oak_log", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F));
    /**
     * Plain blocks here; Minecraft's slime and honey blocks have their own classes that make a
     * piston move the blocks stuck to them.
     */
    public static final Block SLIME_BLOCK = register("slime_block", Block::new, BlockBehaviour.Properties.of());
    public static final Block HONEY_BLOCK = register("honey_block", Block::new, BlockBehaviour.Properties.of());
    public static final Block REDSTONE_BLOCK = register("redstone_block", PoweredBlock::new, BlockBehaviour.Properties.of().strength(5.0F, 6.0F));
    public static final Block CHAIN = register("chain", ChainBlock::new, BlockBehaviour.Properties.of().strength(5.0F, 6.0F).noOcclusion());
    public static final Block CHEST = register("chest", ChestBlock::new, BlockBehaviour.Properties.of().strength(2.5F));
    public static final Block WATER = register("water", properties -> new LiquidBlock(Fluids.WATER, properties),
            BlockBehaviour.Properties.of().noCollision().replaceable().pushReaction(PushReaction.DESTROY).noLootTable().strength(100.0F));
    public static final Block LAVA = register("lava", properties -> new LiquidBlock(Fluids.LAVA, properties),
            BlockBehaviour.Properties.of().noCollision().replaceable().pushReaction(PushReaction.DESTROY).noLootTable().strength(100.0F));
    public static final Block PISTON = register("piston", properties -> new PistonBaseBlock(false, properties),
            BlockBehaviour.Properties.of().strength(1.5F));
    public static final Block STICKY_PISTON = register("sticky_piston", properties -> new PistonBaseBlock(true, properties),
            BlockBehaviour.Properties.of().strength(1.5F));
    public static final Block PISTON_HEAD = register("piston_head", PistonHeadBlock::new,
            BlockBehaviour.Properties.of().strength(1.5F).noLootTable().pushReaction(PushReaction.BLOCK));

    private Blocks() {
    }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
