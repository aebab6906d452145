/*
 * Registers as the legacy-piston part and hands its whole setup to
 * EmberAdjustablePistons.initializeLegacyPistonPart.
 */
package com.ixtero.adjustablepistons.parts;

import com.ixtero.adjustablepistons.EmberAdjustablePistons;
import com.ixtero.adjustablepistons.hub.ModPart;

public final class LegacyPistonPart implements ModPart {
    @Override
    public String id() {
        return "legacy-piston";
    }

    @Override
    public void initialize() {
        EmberAdjustablePistons.initializeLegacyPistonPart();
    }
}
