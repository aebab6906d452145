/*
 * While pistons move, chain blocks are taken out of a physics mod's per-block vine settings map,
 * found by reflection, and put back when a tick countdown ends. pauseForMovement extends the
 * countdown and, on the first pause, saves and removes each chain entry; tick counts down once per
 * client tick and calls restore at zero, or at once when no level is loaded. The saved entries and
 * the captured map are unsynchronized static state.
 */
package com.ixtero.adjustablepistons.client;

import com.ixtero.adjustablepistons.EmberAdjustablePistons;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChainBlock;

/** Pauses Physics Mod chain simulation during client-side piston routes and restores the removed chain settings afterwards. */
public final class PhysicsModCompat {
	private static final Map<Block, Object> pausedChainSettings = new LinkedHashMap<>();
	private static Map<Block, Object> physicsSettings;
	private static int pauseTicks;
	/**
	 * Set after a reflective failure and never cleared, so later pause requests return at once.
	 */
	private static boolean unavailable;

	private PhysicsModCompat() {
	}

	public static void pauseForMovement(int routeLength) {
		if (unavailable || !FabricLoader.getInstance().isModLoaded("physicsmod")) {
			return;
		}

		// The countdown only grows: route length plus 6, at least 8. A 5-block route gives max(8,
		// 11) = 11; a 2-block route arriving then gives 8 and leaves 11.
		pauseTicks = Math.max(pauseTicks, Math.max(8, routeLength + 6));
		// Chains are already out of the map; only the deadline moves, so the saved originals are
		// not replaced by a stripped map.
		if (!pausedChainSettings.isEmpty()) {
			return;
		}

		try {
			Class<?> configClass = Class.forName("net.diebuddies.config.ConfigVines");
			Field settingsField = configClass.getDeclaredField("configSettings");
			settingsField.setAccessible(true);
			@SuppressWarnings("unchecked")
			Map<Block, Object> settings = (Map<Block, Object>) settingsField.get(null);
			physicsSettings = settings;
			// Iterates a copy so removing from the live map does not disturb the loop.
			for (Map.Entry<Block, Object> entry : Map.copyOf(settings).entrySet()) {
				if (entry.getKey() instanceof ChainBlock) {
					pausedChainSettings.put(entry.getKey(), entry.getValue());
					settings.remove(entry.getKey());
				}
			}
		} catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
			// Any reflection or cast failure turns the feature off and drops the saved state.
			unavailable = true;
			pausedChainSettings.clear();
			physicsSettings = null;
			EmberAdjustablePistons.LOGGER.warn("Physics Mod chain compatibility is unavailable for this version", exception);
		}
	}

	public static void tick(Minecraft client) {
		// Leaving the world puts chains back right away and cancels the countdown.
		if (client.level == null) {
			restore();
			pauseTicks = 0;
			return;
		}
		// Decrements only while positive, so restore runs once per pause, on the tick that reaches
		// zero.
		if (pauseTicks > 0 && --pauseTicks == 0) {
			restore();
		}
	}

	private static void restore() {
		if (physicsSettings != null && !pausedChainSettings.isEmpty()) {
			// putIfAbsent keeps any entry that was added back for that block in the meantime.
			pausedChainSettings.forEach(physicsSettings::putIfAbsent);
		}
		pausedChainSettings.clear();
		physicsSettings = null;
	}
}
