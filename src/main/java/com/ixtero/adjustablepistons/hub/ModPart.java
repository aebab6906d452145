/*
 * Contract for one startup unit: an id the hubs log, and an initialize step each hub calls once.
 */
package com.ixtero.adjustablepistons.hub;

public interface ModPart {
	String id();

	void initialize();
}
