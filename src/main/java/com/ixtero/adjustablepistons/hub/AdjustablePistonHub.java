/*
 * Runs the settings, legacy and creative tab parts once each, in that fixed order, logging each id
 * first. The synchronized flag, set before the loop, turns every later call into a no-op.
 */
package com.ixtero.adjustablepistons.hub;

import com.ixtero.adjustablepistons.EmberAdjustablePistons;
import com.ixtero.adjustablepistons.parts.CreativeTabPart;
import com.ixtero.adjustablepistons.parts.LegacyPistonPart;
import com.ixtero.adjustablepistons.parts.PistonSettingsPart;

import java.util.List;

public final class AdjustablePistonHub {
	private static final List<ModPart> PARTS = List.of(
			new PistonSettingsPart(),
			new LegacyPistonPart(),
			new CreativeTabPart());
	private static boolean initialized;

	private AdjustablePistonHub() {
	}

	public static synchronized void initialize() {
		if (initialized) {
			return;
		}

		initialized = true;

		for (ModPart part : PARTS) {
			EmberAdjustablePistons.LOGGER.info("Starting piston part: {}", part.id());
			part.initialize();
		}
	}
}
