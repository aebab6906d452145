// Stand-in for Fabric Loader's mod metadata: what one fabric.mod.json on the class path declares.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * One mod: the parts of its {@code fabric.mod.json} the loader and the mixin agent use.
 *
 * @param entrypoints  class names by entrypoint key ("main", "client", ...), each list in file order
 * @param mixinConfigs the mixin config names that apply on the client (every entry whose environment is not "server")
 * @param source       where the fabric.mod.json was read from
 */
public record ModManifest(String id, String name, Map<String, List<String>> entrypoints, List<String> mixinConfigs, URL source) {
	public static final String FILE = "fabric.mod.json";

	public ModManifest {
		entrypoints = Collections.unmodifiableMap(new LinkedHashMap<>(entrypoints));
		mixinConfigs = List.copyOf(mixinConfigs);
	}

	/** The classes declared under one entrypoint key, or an empty list. */
	public List<String> entrypoints(String key) {
		return entrypoints.getOrDefault(key, List.of());
	}

	/**
	 * Every fabric.mod.json the loader sees, in class path order. The same file reached twice counts once; a second
	 * file with an id already seen is left out with a warning on stderr. A file that cannot be read or has no id fails.
	 */
	public static List<ModManifest> scan(ClassLoader loader) {
		Enumeration<URL> urls;
		try {
			urls = loader.getResources(FILE);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot list " + FILE + " on the class path", e);
		}
		Set<String> seenUrls = new LinkedHashSet<>();
		Map<String, ModManifest> byId = new LinkedHashMap<>();
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			if (!seenUrls.add(url.toExternalForm())) {
				continue;
			}
			ModManifest mod = read(url);
			ModManifest earlier = byId.putIfAbsent(mod.id(), mod);
			if (earlier != null) {
				// Fabric Loader stops with an error on a repeated mod id; this stub keeps the
				// first and goes on.
				System.err.println("[FabricLoader] mod '" + mod.id() + "' found twice; keeping " + earlier.source()
						+ ", ignoring " + url);
			}
		}
		return List.copyOf(byId.values());
	}

	/** Reads one fabric.mod.json. */
	public static ModManifest read(URL url) {
		try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return parse(JsonParser.parseReader(reader), url);
		} catch (IOException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
			throw new IllegalStateException("Cannot read mod description " + url + ": " + e.getMessage(), e);
		}
	}

	static ModManifest parse(JsonElement root, URL source) {
		if (!root.isJsonObject()) {
			throw new IllegalStateException("the top level is not a JSON object");
		}
		JsonObject json = root.getAsJsonObject();
		String id = string(json, "id", null);
		// Only a missing or blank id fails here; Fabric Loader also rejects an id that breaks its
		// lowercase id pattern.
		if (id == null || id.isBlank()) {
			throw new IllegalStateException("no \"id\"");
		}
		String name = string(json, "name", id);

		Map<String, List<String>> entrypoints = new LinkedHashMap<>();
		if (json.has("entrypoints")) {
			for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
				List<String> classes = new ArrayList<>();
				for (JsonElement entry : asArray(e.getValue())) {
					// An entry is a class name, or an object whose "value" is one.
					String value = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString()
							: entry.getAsString();
					// Any "adapter" key of an object entry is ignored here; Fabric Loader uses it
					// to choose the language adapter.
					classes.add(value);
				}
				entrypoints.put(e.getKey(), List.copyOf(classes));
			}
		}

		List<String> mixins = new ArrayList<>();
		if (json.has("mixins")) {
			for (JsonElement entry : asArray(json.get("mixins"))) {
				if (entry.isJsonObject()) {
					// {"config": "...", "environment": "client" | "server" | "*"}: the stand-in runs as a client.
					JsonObject object = entry.getAsJsonObject();
					if (!"server".equals(string(object, "environment", "*"))) {
						mixins.add(object.get("config").getAsString());
					}
				} else {
					mixins.add(entry.getAsString());
				}
			}
		}
		return new ModManifest(id, name, entrypoints, mixins, source);
	}

	private static JsonArray asArray(JsonElement element) {
		if (element.isJsonArray()) {
			return element.getAsJsonArray();
		}
		JsonArray single = new JsonArray();
		single.add(element);
		return single;
	}

	private static String string(JsonObject json, String key, String fallback) {
		JsonElement value = json.get(key);
		return value == null || value.isJsonNull() ? fallback : value.getAsString();
	}
}
