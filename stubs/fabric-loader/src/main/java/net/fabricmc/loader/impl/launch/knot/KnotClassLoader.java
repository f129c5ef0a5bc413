package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for Fabric Loader's Knot class loader: the game and mod jars, child-first, every class passed
 * through Mixin's transformer and defined with its jar as code source; the loader, Mixin and the libraries
 * come from the parent (the application class loader).
 */
final class KnotClassLoader extends URLClassLoader {
    private static final String[] PARENT_FIRST = {"java.", "net.fabricmc.loader.", "net.fabricmc.api.", "org.spongepowered.",
        "org.objectweb.asm.", "com.google.", "org.slf4j.", "org.apache.commons."};

    static {
        registerAsParallelCapable();
    }

    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();
    volatile IMixinTransformer transformer;

    KnotClassLoader(URL[] urls, ClassLoader parent) {
        super("knot", urls, parent);
    }

    void add(URL url) {
        addURL(url);
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                type = defineOwn(name);
            }
            if (type == null) {
                return getParent().loadClass(name);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    /** Defines a class from the loader's jars (or one Mixin generates), transformed; null if neither has it. */
    private Class<?> defineOwn(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        URL url = findResource(path);
        IMixinTransformer mixin = transformer;
        if (url == null) {
            byte[] generated = mixin == null ? null : mixin.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            return generated == null ? null : defineClass(name, generated, 0, generated.length);
        }
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (mixin != null) {
            bytes = mixin.transformClassBytes(name, name, bytes);
        }
        return defineClass(name, bytes, 0, bytes.length, domain(url.toString(), path));
    }

    /** The protection domain whose code source is the jar (or folder) a resource URL points into. */
    private ProtectionDomain domain(String resource, String path) {
        String source = resource.substring(0, resource.length() - path.length());
        if (source.startsWith("jar:") && source.endsWith("!/")) {
            source = source.substring(4, source.length() - 2);
        }
        return domains.computeIfAbsent(source, location -> {
            try {
                return new ProtectionDomain(new CodeSource(URI.create(location).toURL(), (CodeSigner[]) null), null, this, null);
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
