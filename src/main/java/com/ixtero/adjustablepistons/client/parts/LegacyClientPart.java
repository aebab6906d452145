/*
 * Brings the older client setup into the part system: initialize forwards to
 * EmberAdjustablePistonsClient.initializeLegacyClientPart under the id legacy-client.
 */
package com.ixtero.adjustablepistons.client.parts;

import com.ixtero.adjustablepistons.client.EmberAdjustablePistonsClient;
import com.ixtero.adjustablepistons.hub.ModPart;

public final class LegacyClientPart implements ModPart {
	@Override
	public String id() {
		return "legacy-client";
	}

	@Override
	public void initialize() {
		EmberAdjustablePistonsClient.initializeLegacyClientPart();
	}
}
