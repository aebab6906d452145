// Stand-in for the loader's log output, as Mixin's logger: messages go to stderr.
package net.fabricmc.loader.impl.launch;

import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

/**
 * Prints Mixin's messages at WARN and above to stderr; the system property {@code mixin.agent.log} (a level name,
 * e.g. INFO or DEBUG) lowers the threshold.
 */
final class AgentLogger extends LoggerAdapterAbstract {
	private static final Level THRESHOLD = threshold();

	AgentLogger(String id) {
		super(id);
	}

	private static Level threshold() {
		String value = System.getProperty("mixin.agent.log");
		if (value != null) {
			try {
				return Level.valueOf(value.trim().toUpperCase(java.util.Locale.ROOT));
			} catch (IllegalArgumentException ignored) {
				// fall through to the default
			}
		}
		return Level.WARN;
	}

	private static boolean enabled(Level level) {
		return level.ordinal() <= THRESHOLD.ordinal(); // FATAL is first, TRACE last
	}

	@Override
	public String getType() {
		return "Stand-in stderr logger";
	}

	@Override
	public void catching(Level level, Throwable t) {
		if (enabled(level)) {
			synchronized (System.err) {
				System.err.println("[" + level + "] [" + getId() + "] caught:");
				t.printStackTrace();
			}
		}
	}

	@Override
	public void log(Level level, String message, Object... params) {
		if (!enabled(level)) {
			return;
		}
		Throwable thrown = null;
		if (params != null && params.length > 0 && params[params.length - 1] instanceof Throwable t) {
			thrown = t;
		}
		print(level, format(message, params), thrown);
	}

	@Override
	public void log(Level level, String message, Throwable t) {
		if (enabled(level)) {
			print(level, message, t);
		}
	}

	@Override
	public <T extends Throwable> T throwing(T t) {
		log(Level.WARN, "Throwing " + t, t);
		return t;
	}

	private void print(Level level, String message, Throwable t) {
		synchronized (System.err) {
			System.err.println("[" + level + "] [" + getId() + "] " + message);
			if (t != null) {
				t.printStackTrace();
			}
		}
	}

	/** Replaces each "{}" with the next parameter. */
	static String format(String message, Object... params) {
		if (message == null || params == null || params.length == 0) {
			return String.valueOf(message);
		}
		StringBuilder out = new StringBuilder();
		int from = 0;
		int next = 0;
		while (true) {
			int at = message.indexOf("{}", from);
			if (at < 0 || next >= params.length) {
				out.append(message, from, message.length());
				return out.toString();
			}
			out.append(message, from, at).append(params[next++]);
			from = at + 2;
		}
	}
}
