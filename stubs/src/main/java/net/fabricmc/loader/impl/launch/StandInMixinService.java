// Stand-in for Fabric Loader's Mixin service: tells Mixin how to reach classes and bytes outside any real launcher.
package net.fabricmc.loader.impl.launch;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.MixinEnvironment.CompatibilityLevel;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.ITransformer;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.ReEntranceLock;

/**
 * Mixin's service for the stand-in launcher (found through META-INF/services). It answers side "CLIENT", so a config's
 * common and client mixin lists both apply. Mixin creates it; what it learns is kept in static fields for the agent.
 */
public final class StandInMixinService implements IMixinService, ITransformerProvider {
	private static volatile IMixinTransformerFactory transformerFactory;
	private static final Map<String, ILogger> LOGGERS = new ConcurrentHashMap<>();

	private final ReEntranceLock lock = new ReEntranceLock(1);
	private final ClassPathProvider classes = new ClassPathProvider();
	private final LoadedClassTracker tracker = new LoadedClassTracker();
	private final IContainerHandle container = new ContainerHandleVirtual("stand-in-launcher");

	/** The factory Mixin offered, or null before Mixin has started. */
	static IMixinTransformerFactory transformerFactory() {
		return transformerFactory;
	}

	@Override
	public String getName() {
		return "Stand-in launcher (java agent)";
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void prepare() {
	}

	@Override
	public Phase getInitialPhase() {
		return Phase.PREINIT;
	}

	@Override
	public void offer(IMixinInternal internal) {
		if (internal instanceof IMixinTransformerFactory factory) {
			transformerFactory = factory;
		}
	}

	@Override
	public void init() {
	}

	@Override
	public void beginPhase() {
	}

	@Override
	public void checkEnv(Object bootSource) {
	}

	@Override
	public ReEntranceLock getReEntranceLock() {
		return lock;
	}

	@Override
	public IClassProvider getClassProvider() {
		return classes;
	}

	@Override
	public IClassBytecodeProvider getBytecodeProvider() {
		return classes;
	}

	@Override
	public ITransformerProvider getTransformerProvider() {
		return this;
	}

	@Override
	public IClassTracker getClassTracker() {
		return tracker;
	}

	@Override
	public IMixinAuditTrail getAuditTrail() {
		return null;
	}

	@Override
	public Collection<String> getPlatformAgents() {
		return List.of();
	}

	@Override
	public IContainerHandle getPrimaryContainer() {
		return container;
	}

	@Override
	public Collection<IContainerHandle> getMixinContainers() {
		return List.of();
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		InputStream in = ClassPathProvider.loader().getResourceAsStream(name);
		return in != null ? in : ClassLoader.getSystemResourceAsStream(name);
	}

	@Override
	public String getSideName() {
		// The side is fixed at CLIENT in this stub, unlike Fabric Loader's service, which reports
		// the environment the game was launched in, so server-only mixin lists never apply here.
		return "CLIENT";
	}

	@Override
	public CompatibilityLevel getMinCompatibilityLevel() {
		return null;
	}

	@Override
	public CompatibilityLevel getMaxCompatibilityLevel() {
		return null;
	}

	@Override
	public ILogger getLogger(String name) {
		return LOGGERS.computeIfAbsent(name, AgentLogger::new);
	}

	// ITransformerProvider: there are no other class transformers.

	@Override
	public Collection<ITransformer> getTransformers() {
		return List.of();
	}

	@Override
	public Collection<ITransformer> getDelegatedTransformers() {
		return List.of();
	}

	@Override
	public void addTransformerExclusion(String name) {
	}
}
