// Stand-in for the launcher's global properties that Mixin keeps (Fabric keeps them in its own blackboard).
package net.fabricmc.loader.impl.launch;

import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

/** Mixin's global properties, in one map. Found by Mixin through META-INF/services. */
public final class StandInGlobalPropertyService implements IGlobalPropertyService {
	private static final Map<String, Object> PROPERTIES = new HashMap<>();

	private record Key(String name) implements IPropertyKey {
	}

	@Override
	public IPropertyKey resolveKey(String name) {
		return new Key(name);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key) {
		synchronized (PROPERTIES) {
			return (T) PROPERTIES.get(name(key));
		}
	}

	@Override
	public void setProperty(IPropertyKey key, Object value) {
		synchronized (PROPERTIES) {
			if (value == null) {
				PROPERTIES.remove(name(key));
			} else {
				PROPERTIES.put(name(key), value);
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key, T defaultValue) {
		synchronized (PROPERTIES) {
			Object value = PROPERTIES.get(name(key));
			return value != null ? (T) value : defaultValue;
		}
	}

	@Override
	public String getPropertyString(IPropertyKey key, String defaultValue) {
		Object value = getProperty(key);
		return value != null ? value.toString() : defaultValue;
	}

	private static String name(IPropertyKey key) {
		return key instanceof Key k ? k.name() : String.valueOf(key);
	}
}
