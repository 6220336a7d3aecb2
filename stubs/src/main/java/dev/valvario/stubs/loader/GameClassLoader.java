// Stand-in for Fabric Loader's Knot class loader (child-first, Mixin-transforming); not Fabric's code.
package dev.valvario.stubs.loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class GameClassLoader extends URLClassLoader {
    static { registerAsParallelCapable(); }

    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
            "org.objectweb.asm.", "com.google.", "org.slf4j.", "dev.valvario.stubs.loader."};
    /** Mixin's transformer; null until the Mixin bootstrap has made it. */
    volatile IMixinTransformer transformer;

    public GameClassLoader(URL[] modJars, ClassLoader parent) { super("game", modJars, parent); }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("dev.valvario.mixin.")) throw new ClassNotFoundException("mixin class must not be loaded: " + name);
        for (String p : PARENT_FIRST) if (name.startsWith(p)) return getParent().loadClass(name);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                URL url = getResource(name.replace('.', '/') + ".class");
                if (url == null || url.getProtocol().equals("jrt")) return getParent().loadClass(name);
                byte[] bytes;
                try (InputStream in = url.openStream()) { bytes = in.readAllBytes(); }
                catch (IOException e) { throw new ClassNotFoundException(name, e); }
                // Only Mixin rewrites the bytes here; Fabric's Knot loader also applies access
                // wideners and strips members marked for the other environment.
                IMixinTransformer t = transformer;
                if (t != null) bytes = t.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : getParent().getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        List<URL> all = new ArrayList<>(Collections.list(findResources(name)));
        all.addAll(Collections.list(getParent().getResources(name)));
        return Collections.enumeration(all);
    }
}
