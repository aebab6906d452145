// Stand-in for Fabric Loader's client entrypoint interface.
package net.fabricmc.api;

/** A mod's client entrypoint, named under "client" in its fabric.mod.json. */
@FunctionalInterface
public interface ClientModInitializer {
	/** Runs once on the client, after every "main" entrypoint. */
	void onInitializeClient();
}
