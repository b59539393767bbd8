package org.zeroturnaround.jrebel.camel;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * Utility class marking a Camel context as being reloaded, keyed by the context's identity.
 */
public class CamelReloadMonitor {
    /**
     * Prefix for the key, so these markers cannot clash with other MonitorUtil keys.
     */
    private static final String ID = "CAMEL_RELOAD";

    /**
     * Keyed by identity, so two contexts are tracked apart even if they are equal.
     */
    public static boolean isActive(Object context) {
        return MonitorUtil.isActive(ID + MiscUtil.identityToString(context));
    }

    public static void enter(Object context) {
        MonitorUtil.enter(ID + MiscUtil.identityToString(context));
    }

    public static void exit(Object context) {
        MonitorUtil.exit(ID + MiscUtil.identityToString(context));
    }
}
