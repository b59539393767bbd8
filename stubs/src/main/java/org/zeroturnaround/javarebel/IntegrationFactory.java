// Stand-in for the host's plug-in SDK.
package org.zeroturnaround.javarebel;

public class IntegrationFactory {
    private static final Integration INSTANCE = new Integration();

    public static Integration getInstance() {
        return INSTANCE;
    }
}
