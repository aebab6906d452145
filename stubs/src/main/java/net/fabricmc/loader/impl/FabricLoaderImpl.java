// Stand-in for Fabric Loader's loader implementation: mods from the class path, entrypoints made by reflection.
package net.fabricmc.loader.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;

public final class FabricLoaderImpl implements FabricLoader {
	private static volatile FabricLoaderImpl instance;

	private final Map<String, ModManifest> mods;

	private FabricLoaderImpl(List<ModManifest> mods) {
		Map<String, ModManifest> byId = new LinkedHashMap<>();
		for (ModManifest mod : mods) {
			byId.putIfAbsent(mod.id(), mod);
		}
		this.mods = Collections.unmodifiableMap(byId);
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

	/** The mods found, in class path order. */
	public List<ModManifest> getMods() {
		return List.copyOf(mods.values());
	}

	@Override
	public boolean isModLoaded(String id) {
		return mods.containsKey(id);
	}

	@Override
	public Set<String> getModIds() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(mods.keySet()));
	}

	@Override
	public List<String> getEntrypointClassNames(String key) {
		List<String> names = new ArrayList<>();
		for (ModManifest mod : mods.values()) {
			names.addAll(mod.entrypoints(key));
		}
		return names;
	}

	@Override
	public <T> List<T> getEntrypoints(String key, Class<T> type) {
		List<T> instances = new ArrayList<>();
		for (ModManifest mod : mods.values()) {
			for (String className : mod.entrypoints(key)) {
				instances.add(create(mod, key, className, type));
			}
		}
		return instances;
	}

	@Override
	public <T> void invokeEntrypoints(String key, Class<T> type, Consumer<? super T> invoker) {
		RuntimeException failure = null;
		for (ModManifest mod : mods.values()) {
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
