// Stand-in for the host's class reloader. A class loaded from a .class file in a directory is
// reloadable; checkAndReload redefines it in place (Instrumentation.redefineClasses: changed method
// bodies and annotations) once that file is newer than what was loaded, then tells the class's
// reload listeners and ReloadedClassCollector.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.net.URI;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;

public class Reloader {
    private static final Logger log = LoggerFactory.getLogger("Host");

    /** Per loader: class name to its class file and the modification time that was loaded. */
    private final Map<ClassLoader, Map<String, ClassFile>> classFiles = new WeakHashMap<>();
    private final Map<Class<?>, List<ClassEventListener>> listeners = new WeakHashMap<>();
    private Instrumentation instrumentation;

    private static class ClassFile {
        final File file;
        long loaded;

        ClassFile(File file) {
            this.file = file;
            this.loaded = file.lastModified();
        }
    }

    void init(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    /** Called by HostAgent as a class is first defined. */
    void classLoaded(ClassLoader loader, String internalName, ProtectionDomain pd) {
        if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null
                || !"file".equals(pd.getCodeSource().getLocation().getProtocol())) {
            return;
        }
        File dir = new File(URI.create(pd.getCodeSource().getLocation().toString()));
        File file = new File(dir, internalName + ".class");
        if (dir.isDirectory() && file.isFile()) {
            synchronized (classFiles) {
                classFiles.computeIfAbsent(loader, k -> new HashMap<>())
                    .put(internalName.replace('/', '.'), new ClassFile(file));
            }
        }
    }

    private ClassFile classFile(Class<?> clazz) {
        synchronized (classFiles) {
            Map<String, ClassFile> files = classFiles.get(clazz.getClassLoader());
            return files == null ? null : files.get(clazz.getName());
        }
    }

    public boolean isReloadableClass(Class<?> clazz) {
        return classFile(clazz) != null;
    }

    public void addClassReloadListener(Class<?> clazz, ClassEventListener listener) {
        synchronized (listeners) {
            listeners.computeIfAbsent(clazz, k -> new CopyOnWriteArrayList<>()).add(listener);
        }
    }

    /** Removes the listener from every class it listens to. */
    public void removeClassReloadListener(ClassEventListener listener) {
        synchronized (listeners) {
            for (List<ClassEventListener> list : listeners.values()) {
                list.remove(listener);
            }
        }
    }

    /** Redefines the class if its file changed since it was loaded; true when it did. */
    public synchronized boolean checkAndReload(Class<?> clazz) {
        ClassFile cf = classFile(clazz);
        if (cf == null) {
            return false;
        }
        long modified = cf.file.lastModified();
        if (modified == cf.loaded || modified == 0) {
            // Unchanged, or missing while a compiler rewrites it.
            return false;
        }
        try {
            instrumentation.redefineClasses(new ClassDefinition(clazz, Files.readAllBytes(cf.file.toPath())));
        } catch (Exception | LinkageError e) {
            log.error("Failed to reload " + clazz.getName(), e);
            return false;
        } finally {
            cf.loaded = modified;
        }
        log.info("Reloaded class {}", clazz.getName());
        ReloadedClassCollector.classReloaded(clazz);
        List<ClassEventListener> toTell;
        synchronized (listeners) {
            toTell = listeners.getOrDefault(clazz, List.of());
        }
        for (ClassEventListener listener : toTell) {
            listener.onClassEvent(ClassEventListener.EVENT_RELOADED, clazz);
        }
        return true;
    }
}
