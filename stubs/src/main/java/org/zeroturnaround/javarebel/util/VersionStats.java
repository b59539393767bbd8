// Stand-in for the host's plug-in SDK: the host counts which library versions run; this one logs it.
package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.LoggerFactory;

public class VersionStats {
    public static void reportPackageImplVersion(String name, Class<?> clazz) {
        Package p = clazz.getPackage();
        LoggerFactory.getLogger("Host").trace("{} version {}", name, p == null ? null : p.getImplementationVersion());
    }
}
