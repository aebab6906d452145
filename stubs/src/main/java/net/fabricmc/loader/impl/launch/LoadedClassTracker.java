// Stand-in for the loader's record of which classes the JVM has already loaded, as Mixin asks for it.
package net.fabricmc.loader.impl.launch;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.service.IClassTracker;

/** Names (dotted) of the classes seen by the agent, and of the classes Mixin marked as never to be loaded. */
final class LoadedClassTracker implements IClassTracker {
	private static final Set<String> LOADED = ConcurrentHashMap.newKeySet();
	private static final Set<String> INVALID = ConcurrentHashMap.newKeySet();

	static void loaded(String name) {
		LOADED.add(dotted(name));
	}

	static boolean isInvalid(String name) {
		return INVALID.contains(dotted(name));
	}

	@Override
	public void registerInvalidClass(String name) {
		INVALID.add(dotted(name));
	}

	@Override
	public boolean isClassLoaded(String name) {
		return LOADED.contains(dotted(name));
	}

	@Override
	public String getClassRestrictions(String name) {
		return "";
	}

	private static String dotted(String name) {
		return name.replace('/', '.');
	}
}
