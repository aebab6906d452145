/*
 * Holds the mod's shared constants, identifiers and registry keys, and builds its block, item and
 * entity type instances as static fields when the class loads. Building an instance does not
 * register it: initializeLegacyPistonPart puts each one into the built-in block, item or
 * entity-type registry under its matching key, and it hooks LongPistonController::tick onto the
 * end of every server level tick. onInitialize only delegates to AdjustablePistonHub.initialize.
 * The static helpers test whether a block state is the adjustable piston or one of the four
 * internal arm blocks, and clamp requested arm lengths into range.
 */
package com.ixtero.adjustablepistons;

import com.ixtero.adjustablepistons.hub.AdjustablePistonHub;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EmberAdjustablePistons implements ModInitializer {

    /**
     * Namespace for every identifier built by id(), and also the logger name.
     */
    public static final String MOD_ID = "ember_adjustable_pistons";

    /**
     * Lower bound for clampLength; no result is ever below it, even when the caller's maximum is
     * smaller.
     */
    public static final int MIN_LENGTH = 1;

    /**
     * Upper bound used by the one-argument clampLength.
     */
    public static final int MAX_LENGTH = 1000;

    public static final int DEFAULT_PUSH_LIMIT = 1000;

    public static final int UPGRADED_PUSH_LIMIT = 10_000;

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public static final Identifier LONG_PISTON_POLE_ID = id("long_piston_pole");
    public static final Identifier LONG_PISTON_BASE_CONNECTOR_ID = id("long_piston_base_connector");
    public static final Identifier LONG_PISTON_BEND_ID = id("long_piston_bend");
    public static final Identifier LONG_PISTON_HEAD_ID = id("long_piston_head");
    public static final Identifier AIR_ROUTE_MARKER_ID = id("air_route_marker");
    public static final Identifier ADJUSTABLE_STICKY_PISTON_ID = id("adjustable_sticky_piston");
    public static final Identifier PISTON_CONFIGURATOR_ID = id("piston_configurator");
    public static final Identifier STRUCTURE_BONDING_TOOL_ID = id("structure_bonding_tool");
    public static final Identifier RIDER_ANCHOR_TOOL_ID = id("rider_anchor_tool");
    public static final Identifier PUMP_MODE_TOOL_ID = id("pump_mode_tool");
    public static final Identifier HIGH_CAPACITY_ENCHANTMENT_ID = id("high_capacity");
    public static final Identifier MOVING_PISTON_BLOCK_ID = id("moving_piston_block");

    /**
     * Only a key for looking the enchantment up in the enchantment registry; unlike the blocks and
     * items, no instance is built or registered for it in this class.
     */
    public static final ResourceKey<Enchantment> HIGH_CAPACITY_ENCHANTMENT_KEY =
            ResourceKey.create(Registries.ENCHANTMENT, HIGH_CAPACITY_ENCHANTMENT_ID);

    /**
     * Each block key is used twice, in Properties.setId and in Registry.register, so the id inside
     * the block and the id it is registered under stay the same.
     */
    private static final ResourceKey<Block> LONG_PISTON_POLE_KEY = blockKey(LONG_PISTON_POLE_ID);
    private static final ResourceKey<Block> LONG_PISTON_BASE_CONNECTOR_KEY = blockKey(LONG_PISTON_BASE_CONNECTOR_ID);
    private static final ResourceKey<Block> LONG_PISTON_BEND_KEY = blockKey(LONG_PISTON_BEND_ID);
    private static final ResourceKey<Block> LONG_PISTON_HEAD_KEY = blockKey(LONG_PISTON_HEAD_ID);
    private static final ResourceKey<Block> AIR_ROUTE_MARKER_KEY = blockKey(AIR_ROUTE_MARKER_ID);
    private static final ResourceKey<Block> ADJUSTABLE_STICKY_PISTON_KEY = blockKey(ADJUSTABLE_STICKY_PISTON_ID);

    private static final ResourceKey<Item> AIR_ROUTE_MARKER_ITEM_KEY =
            ResourceKey.create(Registries.ITEM, AIR_ROUTE_MARKER_ID);
    private static final ResourceKey<Item> ADJUSTABLE_STICKY_PISTON_ITEM_KEY =
            ResourceKey.create(Registries.ITEM, ADJUSTABLE_STICKY_PISTON_ID);
    private static final ResourceKey<Item> PISTON_CONFIGURATOR_ITEM_KEY =
            ResourceKey.create(Registries.ITEM, PISTON_CONFIGURATOR_ID);
    private static final ResourceKey<Item> STRUCTURE_BONDING_TOOL_ITEM_KEY =
            ResourceKey.create(Registries.ITEM, STRUCTURE_BONDING_TOOL_ID);
    private static final ResourceKey<Item> RIDER_ANCHOR_TOOL_ITEM_KEY =
            ResourceKey.create(Registries.ITEM, RIDER_ANCHOR_TOOL_ID);
    private static final ResourceKey<Item> PUMP_MODE_TOOL_ITEM_KEY =
            ResourceKey.create(Registries.ITEM, PUMP_MODE_TOOL_ID);
    private static final ResourceKey<EntityType<?>> MOVING_PISTON_BLOCK_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, MOVING_PISTON_BLOCK_ID);

    /**
     * Shared properties for the arm blocks: hardness -1 makes them unbreakable by mining, the huge
     * blast resistance keeps explosions from removing them, and they drop nothing.
     * PushReaction.BLOCK makes other pistons refuse to move them. With ghost set to true,
     * noCollision is also applied; pole, base connector and bend pass true, and only the head
     * passes false, so the head alone keeps a collision shape.
     */
    private static BlockBehaviour.Properties armProperties(ResourceKey<Block> key, boolean ghost) {
        BlockBehaviour.Properties properties = BlockBehaviour.Properties.of()
                .setId(key)
                .noOcclusion()
                .noLootTable()
                .strength(-1.0F, 3_600_000.0F)
                .pushReaction(PushReaction.BLOCK);
        return ghost ? properties.noCollision() : properties;
    }

    public static final LongPistonPoleBlock LONG_PISTON_POLE =
            new LongPistonPoleBlock(armProperties(LONG_PISTON_POLE_KEY, true));

    public static final LongPistonPoleBlock LONG_PISTON_BASE_CONNECTOR =
            new LongPistonPoleBlock(armProperties(LONG_PISTON_BASE_CONNECTOR_KEY, true));

    public static final LongPistonBendBlock LONG_PISTON_BEND =
            new LongPistonBendBlock(armProperties(LONG_PISTON_BEND_KEY, true));

    public static final LongPistonHeadBlock LONG_PISTON_HEAD =
            new LongPistonHeadBlock(armProperties(LONG_PISTON_HEAD_KEY, false));

    /**
     * Has no collision, breaks almost instantly, and is destroyed rather than moved when a piston
     * pushes it.
     */
    public static final AirRouteMarkerBlock AIR_ROUTE_MARKER =
            new AirRouteMarkerBlock(BlockBehaviour.Properties.of()
                    .setId(AIR_ROUTE_MARKER_KEY)
                    .noCollision()
                    .noOcclusion()
                    .strength(0.1F)
                    .pushReaction(PushReaction.DESTROY));

    /**
     * useBlockDescriptionPrefix gives the item the block's translation key, so both show the same
     * name.
     */
    public static final Item AIR_ROUTE_MARKER_ITEM =
            new BlockItem(AIR_ROUTE_MARKER, new Item.Properties()
                    .setId(AIR_ROUTE_MARKER_ITEM_KEY)
                    .useBlockDescriptionPrefix());

    /**
     * ofFullCopy takes every behaviour property of the vanilla sticky piston (hardness, sound,
     * push reaction and so on), then swaps in this block's id and turns off occlusion.
     */
    public static final AdjustableStickyPistonBlock ADJUSTABLE_STICKY_PISTON =
            new AdjustableStickyPistonBlock(BlockBehaviour.Properties
                    .ofFullCopy(Blocks.STICKY_PISTON)
                    .setId(ADJUSTABLE_STICKY_PISTON_KEY)
                    .noOcclusion());

    /**
     * enchantable(15) gives the item an enchantment value, which lets it be enchanted at all; the
     * high-capacity enchantment is looked up by the key above.
     */
    public static final Item ADJUSTABLE_STICKY_PISTON_ITEM =
            new AdjustablePistonItem(ADJUSTABLE_STICKY_PISTON, new Item.Properties()
                    .setId(ADJUSTABLE_STICKY_PISTON_ITEM_KEY)
                    .useBlockDescriptionPrefix()
                    .enchantable(15));

    /**
     * Each tool item stacks to 1.
     */
    public static final Item PISTON_CONFIGURATOR =
            new PistonConfiguratorItem(new Item.Properties()
                    .setId(PISTON_CONFIGURATOR_ITEM_KEY)
                    .stacksTo(1));

    public static final Item STRUCTURE_BONDING_TOOL =
            new StructureBondingToolItem(new Item.Properties()
                    .setId(STRUCTURE_BONDING_TOOL_ITEM_KEY)
                    .stacksTo(1));

    public static final Item RIDER_ANCHOR_TOOL =
            new RiderAnchorToolItem(new Item.Properties()
                    .setId(RIDER_ANCHOR_TOOL_ITEM_KEY)
                    .stacksTo(1));

    public static final Item PUMP_MODE_TOOL =
            new PumpModeToolItem(new Item.Properties()
                    .setId(PUMP_MODE_TOOL_ITEM_KEY)
                    .stacksTo(1));

    /**
     * A 1x1x1 entity that is never saved to disk and cannot be summoned by command. Clients track
     * it from up to 256 blocks away, and it sends updates every tick so moving blocks do not
     * visibly lag behind.
     */
    public static final EntityType<MovingPistonBlockEntity> MOVING_PISTON_BLOCK =
            EntityType.Builder.<MovingPistonBlockEntity>of(MovingPistonBlockEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .noSave()
                    .noSummon()
                    .clientTrackingRange(256)
                    .updateInterval(1)
                    .build(MOVING_PISTON_BLOCK_KEY);

    @Override
    public void onInitialize() {
        AdjustablePistonHub.initialize();
    }

    /**
     * Each item is registered after the block it places. The tick hook is registered last, after
     * all the entries it might look up exist.
     */
    public static void initializeLegacyPistonPart() {
        Registry.register(BuiltInRegistries.BLOCK, LONG_PISTON_POLE_KEY, LONG_PISTON_POLE);
        Registry.register(BuiltInRegistries.BLOCK, LONG_PISTON_BASE_CONNECTOR_KEY, LONG_PISTON_BASE_CONNECTOR);
        Registry.register(BuiltInRegistries.BLOCK, LONG_PISTON_BEND_KEY, LONG_PISTON_BEND);
        Registry.register(BuiltInRegistries.BLOCK, LONG_PISTON_HEAD_KEY, LONG_PISTON_HEAD);
        Registry.register(BuiltInRegistries.BLOCK, AIR_ROUTE_MARKER_KEY, AIR_ROUTE_MARKER);
        Registry.register(BuiltInRegistries.ITEM, AIR_ROUTE_MARKER_ITEM_KEY, AIR_ROUTE_MARKER_ITEM);
        Registry.register(BuiltInRegistries.BLOCK, ADJUSTABLE_STICKY_PISTON_KEY, ADJUSTABLE_STICKY_PISTON);
        Registry.register(BuiltInRegistries.ITEM, ADJUSTABLE_STICKY_PISTON_ITEM_KEY, ADJUSTABLE_STICKY_PISTON_ITEM);
        Registry.register(BuiltInRegistries.ITEM, PISTON_CONFIGURATOR_ITEM_KEY, PISTON_CONFIGURATOR);
        Registry.register(BuiltInRegistries.ITEM, STRUCTURE_BONDING_TOOL_ITEM_KEY, STRUCTURE_BONDING_TOOL);
        Registry.register(BuiltInRegistries.ITEM, RIDER_ANCHOR_TOOL_ITEM_KEY, RIDER_ANCHOR_TOOL);
        Registry.register(BuiltInRegistries.ITEM, PUMP_MODE_TOOL_ITEM_KEY, PUMP_MODE_TOOL);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, MOVING_PISTON_BLOCK_KEY, MOVING_PISTON_BLOCK);
        // Runs after each ServerLevel finishes its tick, once per level per tick.
        ServerTickEvents.END_LEVEL_TICK.register(LongPistonController::tick);
    }

    public static boolean isAdjustablePiston(BlockState state) {
        return state.is(ADJUSTABLE_STICKY_PISTON);
    }

    public static boolean isExtended(BlockState state) {
        // The adjustable-piston check runs first, so getValue is only reached on that block;
        // reading EXTENDED from a state without that property throws.
        return isAdjustablePiston(state) && state.getValue(PistonBaseBlock.EXTENDED);
    }

    /**
     * True only for the four arm blocks. The piston itself and the air route marker return false.
     */
    public static boolean isInternalArm(BlockState state) {
        return state.is(LONG_PISTON_POLE)
                || state.is(LONG_PISTON_BASE_CONNECTOR)
                || state.is(LONG_PISTON_BEND)
                || state.is(LONG_PISTON_HEAD);
    }

    public static int clampLength(int requested) {
        return clampLength(requested, MAX_LENGTH);
    }

    /**
     * The floor on limit keeps the result at least MIN_LENGTH even when maximum is zero or
     * negative. For example, (1500, 1000) gives 1000, (0, 1000) gives 1, (5, 3) gives 3, and (5,
     * 0) turns limit into 1 and gives 1.
     */
    public static int clampLength(int requested, int maximum) {
        int limit = Math.max(MIN_LENGTH, maximum);
        return Math.max(MIN_LENGTH, Math.min(limit, requested));
    }

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    private static ResourceKey<Block> blockKey(Identifier id) {
        return ResourceKey.create(Registries.BLOCK, id);
    }
}
