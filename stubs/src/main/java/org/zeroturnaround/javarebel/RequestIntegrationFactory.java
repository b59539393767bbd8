// Stand-in for the host's plug-in SDK.
package org.zeroturnaround.javarebel;

public class RequestIntegrationFactory {
    private static final RequestIntegration INSTANCE = new RequestIntegration();

    public static RequestIntegration getInstance() {
        return INSTANCE;
    }
}
