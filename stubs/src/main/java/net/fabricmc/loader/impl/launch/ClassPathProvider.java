// Stand-in for the loader's class access given to Mixin: classes by name, and class bytes read from the class path.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;

/** Mixin's view of the classes: loaded through the context (else system) class loader, read as untransformed bytes. */
final class ClassPathProvider implements IClassProvider, IClassBytecodeProvider {
	static ClassLoader loader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : ClassLoader.getSystemClassLoader();
	}

	@Override
	@Deprecated
	public URL[] getClassPath() {
		return new URL[0];
	}

	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		return Class.forName(dotted(name), true, loader());
	}

	@Override
	public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
		return Class.forName(dotted(name), initialize, loader());
	}

	@Override
	public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
		return Class.forName(dotted(name), initialize, ClassPathProvider.class.getClassLoader());
	}

	@Override
	public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
		return getClassNode(name, true, 0);
	}

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
		return getClassNode(name, runTransformers, 0);
	}

	/** The class as it is on the class path; there are no other transformers to run. */
	@Override
	public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
			throws ClassNotFoundException, IOException {
		byte[] bytes = readClassBytes(name);
		if (bytes == null) {
			throw new ClassNotFoundException(dotted(name));
		}
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, readerFlags);
		return node;
	}

	/** The bytes of a class file on the class path (the JDK's classes included), or null. */
	static byte[] readClassBytes(String name) throws IOException {
		String resource = name.replace('.', '/') + ".class";
		InputStream found = loader().getResourceAsStream(resource);
		if (found == null) {
			found = ClassLoader.getSystemResourceAsStream(resource);
		}
		if (found == null) {
			return null;
		}
		try (InputStream in = found) {
			return in.readAllBytes();
		}
	}

	private static String dotted(String name) {
		return name.replace('/', '.');
	}
}
