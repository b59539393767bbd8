// Stand-in for the host's plug-in SDK.
package org.zeroturnaround.javarebel.integration.util;

import java.util.Collection;

import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReloaderUtil {
    /** Reloads each of the classes whose class file changed on disk. */
    public static void checkAndReload(Collection<Class<?>> classes) {
        for (Class<?> clazz : classes) {
            ReloaderFactory.getInstance().checkAndReload(clazz);
        }
    }
}
