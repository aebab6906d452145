// Stand-in for Fabric Loader's common ("main") entrypoint interface.
package net.fabricmc.api;

/** A mod's common entrypoint, named under "main" in its fabric.mod.json. */
@FunctionalInterface
public interface ModInitializer {
	/** Runs once, when the launcher starts the mods. */
	void onInitialize();
}
