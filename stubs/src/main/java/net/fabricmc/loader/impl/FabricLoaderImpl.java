// Stand-in for Fabric Loader's loader implementation: mods from the class path, entrypoints made by reflection.
package net.fabricmc.loader.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;

public final class FabricLoaderImpl implements FabricLoader {
	private static volatile FabricLoaderImpl instance;

	/** One per id: the scan keeps the first of a repeated id. */
	private final List<ModManifest> mods;

	private FabricLoaderImpl(List<ModManifest> mods) {
		this.mods = mods;
	}

	/** The loader, reading the class path (through the context class loader) on the first call. */
	public static FabricLoaderImpl get() {
		FabricLoaderImpl loader = instance;
		if (loader == null) {
			synchronized (FabricLoaderImpl.class) {
				loader = instance;
				if (loader == null) {
					loader = new FabricLoaderImpl(ModManifest.scan(contextLoader()));
					instance = loader;
				}
			}
		}
		return loader;
	}

	@Override
	public boolean isModLoaded(String id) {
		// Only mods with a fabric.mod.json on the class path count; Fabric Loader also reports
		// built-in ids such as minecraft and java.
		return mods.stream().anyMatch(mod -> mod.id().equals(id));
	}

	@Override
	public <T> void invokeEntrypoints(String key, Class<T> type, Consumer<? super T> invoker) {
		RuntimeException failure = null;
		for (ModManifest mod : mods) {
			for (String className : mod.entrypoints(key)) {
				try {
					invoker.accept(create(mod, key, className, type));
				} catch (Throwable t) {
					if (failure == null) {
						failure = new RuntimeException("Entrypoint '" + key + "' failed: " + className + " of mod '"
								+ mod.id() + "'", t);
					} else {
						failure.addSuppressed(t);
					}
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Only a class with a no-argument constructor works; Fabric Loader's default adapter also
	 * accepts Class::method and Class::field references.
	 */
	private static <T> T create(ModManifest mod, String key, String className, Class<T> type) {
		String where = "entrypoint '" + key + "' " + className + " of mod '" + mod.id() + "'";
		try {
			Class<?> cls = Class.forName(className, true, contextLoader());
			if (!type.isAssignableFrom(cls)) {
				throw new IllegalStateException(where + " is not a " + type.getName());
			}
			Constructor<?> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			return type.cast(constructor.newInstance());
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Cannot create " + where, e.getCause());
		} catch (ReflectiveOperationException | LinkageError e) {
			throw new IllegalStateException("Cannot create " + where, e);
		}
	}

	private static ClassLoader contextLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : ClassLoader.getSystemClassLoader();
	}
}
