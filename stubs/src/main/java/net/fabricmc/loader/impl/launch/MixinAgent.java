// Stand-in for Fabric Loader's start-up of Mixin: a java agent that applies the mods' mixins as classes load.
package net.fabricmc.loader.impl.launch;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigSource;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;

import net.fabricmc.loader.impl.ModManifest;

/**
 * {@code -javaagent:} entry point. Before any game or mod class loads it starts Mixin, registers the mixin configs
 * named by every fabric.mod.json on the class path, moves Mixin to its DEFAULT phase and installs the class file
 * transformer. Mixin and ASM must be on the ordinary class path.
 */
public final class MixinAgent {
	private static volatile IMixinTransformer transformer;

	private MixinAgent() {
	}

	/** Names the mod a config came from in Mixin's messages. */
	private record ModSource(String id, String name) implements IMixinConfigSource {
		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getDescription() {
			return name;
		}
	}

	public static void premain(String args, Instrumentation instrumentation) {
		synchronized (MixinAgent.class) {
			if (transformer != null) {
				return; // the agent was given twice
			}
			for (Class<?> cls : instrumentation.getAllLoadedClasses()) {
				LoadedClassTracker.loaded(cls.getName());
			}

			MixinBootstrap.init();
			Map<String, String> modByConfig = new HashMap<>();
			for (ModManifest mod : ModManifest.scan(ClassLoader.getSystemClassLoader())) {
				for (String config : mod.mixinConfigs()) {
					Mixins.addConfiguration(config, new ModSource(mod.id(), mod.name()));
					modByConfig.putIfAbsent(config, mod.id());
				}
			}
			// Mixin names the mod in its messages ("... from mod <id>") through this decoration.
			for (Config config : Mixins.getConfigs()) {
				String modId = modByConfig.get(config.getName());
				// Only the mod id is set; Fabric Loader also decorates each config with
				// FabricUtil.KEY_COMPATIBILITY, which stays unset here.
				if (modId != null && !config.getConfig().hasDecoration(FabricUtil.KEY_MOD_ID)) {
					config.getConfig().decorate(FabricUtil.KEY_MOD_ID, modId);
				}
			}
			gotoPhase(MixinEnvironment.Phase.INIT);
			gotoPhase(MixinEnvironment.Phase.DEFAULT);

			IMixinTransformerFactory factory = StandInMixinService.transformerFactory();
			if (factory == null) {
				throw new IllegalStateException("Mixin did not offer its transformer factory to "
						+ StandInMixinService.class.getName() + "; is it the IMixinService in META-INF/services?");
			}
			transformer = factory.createTransformer();
			instrumentation.addTransformer(new MixinClassFileTransformer(transformer), false);
		}
	}

	/** Reports an error met while transforming a class on stderr. */
	static void fail(String message, Throwable cause) {
		synchronized (System.err) {
			System.err.println("[MixinAgent] " + message);
			cause.printStackTrace();
		}
	}

	private static void gotoPhase(MixinEnvironment.Phase phase) {
		try {
			Method method = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
			method.setAccessible(true);
			method.invoke(null, phase);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot move Mixin to phase " + phase, e);
		}
	}
}
