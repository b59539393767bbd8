// Stand-in for the host's plug-in SDK: per-thread markers that count nested enters and exits.
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

public class MonitorUtil {
    private static final ThreadLocal<Map<String, Integer>> depth = ThreadLocal.withInitial(HashMap::new);

    public static boolean isActive(String key) {
        return depth.get().containsKey(key);
    }

    public static void enter(String key) {
        depth.get().merge(key, 1, Integer::sum);
    }

    public static void exit(String key) {
        depth.get().computeIfPresent(key, (k, n) -> n > 1 ? n - 1 : null);
    }
}
