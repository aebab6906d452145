/*
 * Starts each client-side part once, in the order of PARTS, and logs its id before calling
 * initialize. Any later call to initialize returns at once.
 */
package com.ixtero.adjustablepistons.client.hub;

import com.ixtero.adjustablepistons.EmberAdjustablePistons;
import com.ixtero.adjustablepistons.client.parts.EchoPistonModelPart;
import com.ixtero.adjustablepistons.client.parts.LegacyClientPart;
import com.ixtero.adjustablepistons.client.parts.PistonSettingsClientPart;
import com.ixtero.adjustablepistons.hub.ModPart;

import java.util.List;

public final class AdjustablePistonClientHub {
    /**
     * Parts start in this list order, so a part that needs another part's registrations must come
     * after it.
     */
    private static final List<ModPart> PARTS = List.of(
            new PistonSettingsClientPart(),
            new EchoPistonModelPart(),
            new LegacyClientPart()
    );
    private static boolean initialized;

    private AdjustablePistonClientHub() {
    }

    /**
     * The synchronized method and the flag together ensure that two threads making the first call
     * at the same time still run the parts only once.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }

        // The flag is set before any part runs, so a repeat call starts no parts, even if an
        // earlier part threw.
        initialized = true;

        for (ModPart part : PARTS) {
            EmberAdjustablePistons.LOGGER.info("Starting client piston part: {}", part.id());
            part.initialize();
        }
    }
}
