/*
 * Declares the mod's identifiers, registry keys, blocks and items as static finals, and offers
 * small predicates and helpers for other classes. Static fields are built in declaration order
 * when the class loads, so each key is created above the block or item that uses it. Moving a
 * block field above its key would hand a null key to setId. onInitialize delegates to
 * AdjustablePistonHub.initialize. initializeLegacyPistonPart does the registry writes and hooks
 * LongPistonController.tick into the server's end-of-level tick.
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
	 * Namespace of every Identifier built by id(), so all the keys below share it.
	 */
	public static final String MOD_ID = "ember_adjustable_pistons";
	/**
	 * Bounds applied by clampLength; a length outside 1 to 1000 is pulled to the nearest bound.
	 */
	public static final int MIN_LENGTH = 1;
	public static final int MAX_LENGTH = 1000;
	/**
	 * Threshold used by AdjustableStickyPistonBlock: a stored limit above this value marks a
	 * piston whose items get PistonCapacityData.applyUpgrade.
	 */
	public static final int DEFAULT_PUSH_LIMIT = 1_000;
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
	public static final Identifier HIGH_CAPACITY_ENCHANTMENT_ID = id("high_capacity");
	/**
	 * Key for looking up the high_capacity enchantment in the ENCHANTMENT registry; only the key
	 * is made here, no enchantment object.
	 */
	public static final ResourceKey<Enchantment> HIGH_CAPACITY_ENCHANTMENT_KEY = ResourceKey.create(Registries.ENCHANTMENT, HIGH_CAPACITY_ENCHANTMENT_ID);

	private static final ResourceKey<Block> LONG_PISTON_POLE_KEY = blockKey(LONG_PISTON_POLE_ID);
	private static final ResourceKey<Block> LONG_PISTON_BASE_CONNECTOR_KEY = blockKey(LONG_PISTON_BASE_CONNECTOR_ID);
	private static final ResourceKey<Block> LONG_PISTON_BEND_KEY = blockKey(LONG_PISTON_BEND_ID);
	private static final ResourceKey<Block> LONG_PISTON_HEAD_KEY = blockKey(LONG_PISTON_HEAD_ID);
	private static final ResourceKey<Block> AIR_ROUTE_MARKER_KEY = blockKey(AIR_ROUTE_MARKER_ID);
	private static final ResourceKey<Block> ADJUSTABLE_STICKY_PISTON_KEY = blockKey(ADJUSTABLE_STICKY_PISTON_ID);
	private static final ResourceKey<Item> AIR_ROUTE_MARKER_ITEM_KEY = ResourceKey.create(Registries.ITEM, AIR_ROUTE_MARKER_ID);
	private static final ResourceKey<Item> ADJUSTABLE_STICKY_PISTON_ITEM_KEY = ResourceKey.create(Registries.ITEM, ADJUSTABLE_STICKY_PISTON_ID);
	private static final ResourceKey<Item> PISTON_CONFIGURATOR_ITEM_KEY = ResourceKey.create(Registries.ITEM, PISTON_CONFIGURATOR_ID);
	private static final ResourceKey<Item> STRUCTURE_BONDING_TOOL_ITEM_KEY = ResourceKey.create(Registries.ITEM, STRUCTURE_BONDING_TOOL_ID);

	/**
	 * Shared by the four arm blocks. Destroy time -1 makes them unbreakable by hand, and 3,600,000
	 * resistance keeps explosions off them. noLootTable leaves them without drops, and
	 * PushReaction.BLOCK stops pistons from moving them.
	 */
	private static BlockBehaviour.Properties armProperties(final ResourceKey<Block> key) {
		return BlockBehaviour.Properties.of()
			.setId(key)
			.noOcclusion()
			.noLootTable()
			.strength(-1.0F, 3_600_000.0F)
			.pushReaction(PushReaction.BLOCK);
	}

	/**
	 * Pole, base connector and head share one class, so they are told apart only by instance, as
	 * isInternalArm does.
	 */
	public static final LongPistonPoleBlock LONG_PISTON_POLE = new LongPistonPoleBlock(armProperties(LONG_PISTON_POLE_KEY));
	public static final LongPistonPoleBlock LONG_PISTON_BASE_CONNECTOR = new LongPistonPoleBlock(armProperties(LONG_PISTON_BASE_CONNECTOR_KEY));
	public static final LongPistonBendBlock LONG_PISTON_BEND = new LongPistonBendBlock(armProperties(LONG_PISTON_BEND_KEY));
	public static final LongPistonPoleBlock LONG_PISTON_HEAD = new LongPistonPoleBlock(armProperties(LONG_PISTON_HEAD_KEY));
	/**
	 * The route marker has no collision and can be replaced by placing a block into it. It breaks
	 * almost at once, and a piston destroys it instead of moving it.
	 */
	public static final AirRouteMarkerBlock AIR_ROUTE_MARKER = new AirRouteMarkerBlock(BlockBehaviour.Properties.of()
		.setId(AIR_ROUTE_MARKER_KEY)
		.noCollision()
		.noOcclusion()
		.replaceable()
		.strength(0.1F)
		.pushReaction(PushReaction.DESTROY));
	public static final Item AIR_ROUTE_MARKER_ITEM = new BlockItem(AIR_ROUTE_MARKER, new Item.Properties()
		.setId(AIR_ROUTE_MARKER_ITEM_KEY)
		.useBlockDescriptionPrefix());
	/**
	 * Copies every property of the vanilla sticky piston and only swaps in its own registry key.
	 */
	public static final AdjustableStickyPistonBlock ADJUSTABLE_STICKY_PISTON = new AdjustableStickyPistonBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.STICKY_PISTON)
		.setId(ADJUSTABLE_STICKY_PISTON_KEY));
	/**
	 * Item form of the piston; enchantable(15) gives it an enchantability of 15 so it can take
	 * enchantments.
	 */
	public static final Item ADJUSTABLE_STICKY_PISTON_ITEM = new AdjustablePistonItem(ADJUSTABLE_STICKY_PISTON, new Item.Properties()
		.setId(ADJUSTABLE_STICKY_PISTON_ITEM_KEY)
		.useBlockDescriptionPrefix()
		.enchantable(15));
	/**
	 * Both tools stack to one, so each stack holds a single item.
	 */
	public static final Item PISTON_CONFIGURATOR = new PistonConfiguratorItem(new Item.Properties()
		.setId(PISTON_CONFIGURATOR_ITEM_KEY)
		.stacksTo(1));
	public static final Item STRUCTURE_BONDING_TOOL = new StructureBondingToolItem(new Item.Properties()
		.setId(STRUCTURE_BONDING_TOOL_ITEM_KEY)
		.stacksTo(1));

	@Override
	public void onInitialize() {
		AdjustablePistonHub.initialize();
	}

	/**
	 * Writes the blocks and items into the built-in registries and adds the tick hook. A registry
	 * accepts each key only once, so this must run a single time. Each item is registered right
	 * after the block it wraps.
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
		// Runs LongPistonController.tick after every tick of every server level.
		ServerTickEvents.END_LEVEL_TICK.register(LongPistonController::tick);
	}

	/**
	 * Matches only the adjustable sticky piston, not vanilla pistons.
	 */
	public static boolean isAdjustablePiston(final BlockState state) {
		return state.is(ADJUSTABLE_STICKY_PISTON);
	}

	public static boolean isExtended(final BlockState state) {
		// The && guard keeps getValue from running on a state without the EXTENDED property, where
		// it would throw.
		return isAdjustablePiston(state) && state.getValue(PistonBaseBlock.EXTENDED);
	}

	/**
	 * True for any of the four arm parts; route markers and the piston itself do not count as arm
	 * parts.
	 */
	public static boolean isInternalArm(final BlockState state) {
		return state.is(LONG_PISTON_POLE)
			|| state.is(LONG_PISTON_BASE_CONNECTOR)
			|| state.is(LONG_PISTON_BEND)
			|| state.is(LONG_PISTON_HEAD);
	}

	/**
	 * Examples: 0 gives 1, 42 stays 42, and 5000 gives 1000.
	 */
	public static int clampLength(final int length) {
		return Math.max(MIN_LENGTH, Math.min(MAX_LENGTH, length));
	}

	public static Identifier id(final String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}

	private static ResourceKey<Block> blockKey(final Identifier id) {
		return ResourceKey.create(Registries.BLOCK, id);
	}
}
