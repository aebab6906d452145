// Stand-in for Fabric Loader's public loader API: the mods found on the class path and their entrypoints.
package net.fabricmc.loader.api;

import java.util.function.Consumer;

import net.fabricmc.loader.impl.FabricLoaderImpl;

/**
 * The loader as the mods see it. Every {@code fabric.mod.json} on the class path is one loaded mod.
 * The class path is read once, on the first call to {@link #getInstance()}.
 */
public interface FabricLoader {
	static FabricLoader getInstance() {
		return FabricLoaderImpl.get();
	}

	/** True when a {@code fabric.mod.json} with this id is on the class path. */
	boolean isModLoaded(String id);

	/**
	 * Creates each entrypoint declared under {@code key} ("main", "client", ...), through the context class loader and
	 * the class's no-argument constructor, and hands it to {@code invoker}.
	 * Every entrypoint is tried; if any fails, one exception is thrown at the end with the first failure as its cause
	 * and the others suppressed.
	 */
	<T> void invokeEntrypoints(String key, Class<T> type, Consumer<? super T> invoker);
}
