// Stand-in for the host's plug-in SDK.
package org.zeroturnaround.javarebel;

public class ReloaderFactory {
    private static final Reloader INSTANCE = new Reloader();

    public static Reloader getInstance() {
        return INSTANCE;
    }
}
