/*
 * Starts the client parts once, in list order, logging each part's id before its initialize runs.
 * Because the guard flag is synchronized, later or concurrent calls return without registering any
 * handler twice.
 */
package com.ixtero.adjustablepistons.client.hub;

import com.ixtero.adjustablepistons.EmberAdjustablePistons;
import com.ixtero.adjustablepistons.client.parts.LegacyClientPart;
import com.ixtero.adjustablepistons.client.parts.PistonSettingsClientPart;
import com.ixtero.adjustablepistons.hub.ModPart;

import java.util.List;

public final class AdjustablePistonClientHub {
	private static final List<ModPart> PARTS = List.of(
			new PistonSettingsClientPart(),
			new LegacyClientPart());
	private static boolean initialized;

	private AdjustablePistonClientHub() {
	}

	public static synchronized void initialize() {
		if (initialized) {
			return;
		}

		// The flag is set before the loop, so a nested call made during a part's startup returns
		// at once.
		initialized = true;

		for (ModPart part : PARTS) {
			EmberAdjustablePistons.LOGGER.info("Starting client piston part: {}", part.id());
			part.initialize();
		}
	}
}
