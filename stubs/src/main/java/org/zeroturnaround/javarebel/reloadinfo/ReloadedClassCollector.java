// Stand-in for the host's plug-in SDK: tells each object that asks which classes were reloaded
// since it last asked; its first question only starts the count.
package org.zeroturnaround.javarebel.reloadinfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class ReloadedClassCollector {
    private static final List<Class<?>> reloaded = new ArrayList<>();
    private static final Map<Object, Integer> seen = new WeakHashMap<>();

    public static synchronized Set<Class<?>> getReloadedClasses(Object asker) {
        Integer from = seen.put(asker, reloaded.size());
        return new LinkedHashSet<>(reloaded.subList(from == null ? reloaded.size() : from, reloaded.size()));
    }

    /** Called by the reloader after it redefined the class. */
    public static synchronized void classReloaded(Class<?> clazz) {
        reloaded.add(clazz);
    }
}
