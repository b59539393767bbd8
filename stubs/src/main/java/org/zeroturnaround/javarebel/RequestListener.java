// Stand-in for the host's plug-in SDK: told of each request, see RequestIntegration.
package org.zeroturnaround.javarebel;

public interface RequestListener {
    boolean rawRequest(Object context, Object request, Object response) throws Exception;

    void beforeRequest() throws Exception;

    void requestFinally() throws Exception;

    int priority();
}
