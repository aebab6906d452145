// Stand-in for the loader's class loading hook: every class the JVM loads passes through Mixin.
package net.fabricmc.loader.impl.launch;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.throwables.IllegalClassLoadError;

/**
 * Hands each class's bytes to Mixin as the JVM defines it. The JDK's own classes, Mixin's, ASM's and the loader's are
 * left alone. A failure is printed to stderr and kept for {@link MixinAgent#failures()}; the class then loads as it
 * was, without its mixins, except a mixin class asked for by ordinary code, whose load is made to fail.
 */
final class MixinClassFileTransformer implements ClassFileTransformer {
	private static final String[] SKIPPED = {
			"java/", "javax/", "jdk/", "sun/", "com/sun/",
			"org/spongepowered/", "org/objectweb/asm/",
			"net/fabricmc/loader/impl/",
	};

	private final IMixinTransformer transformer;

	MixinClassFileTransformer(IMixinTransformer transformer) {
		this.transformer = transformer;
	}

	static boolean skipped(String internalName) {
		for (String prefix : SKIPPED) {
			if (internalName.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		if (className == null || loader == null || classBeingRedefined != null) {
			return null; // hidden classes, the boot class path, and redefinitions of loaded classes
		}
		String name = className.replace('/', '.');
		LoadedClassTracker.loaded(name);
		if (skipped(className)) {
			return null;
		}
		try {
			byte[] result = transformer.transformClassBytes(name, name, classfileBuffer);
			return result == classfileBuffer ? null : result;
		} catch (IllegalClassLoadError t) {
			// Ordinary code asked for a mixin class: make that load fail, as it would under Fabric.
			MixinAgent.fail(name + " is a mixin class: ordinary code must not load it; the load fails", t);
			return unloadable(className);
		} catch (Throwable t) {
			MixinAgent.fail("Mixin could not transform " + name + "; it loads without its mixins", t);
			return null;
		}
	}

	/**
	 * A class file that the JVM refuses for this name (it declares another one), so the caller gets
	 * {@code NoClassDefFoundError: <name> (wrong name: <name>$MixinClassMustNotBeLoaded)}.
	 */
	private static byte[] unloadable(String internalName) {
		ClassWriter writer = new ClassWriter(0);
		writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER,
				internalName + "$MixinClassMustNotBeLoaded", null, "java/lang/Object", null);
		writer.visitEnd();
		return writer.toByteArray();
	}
}
