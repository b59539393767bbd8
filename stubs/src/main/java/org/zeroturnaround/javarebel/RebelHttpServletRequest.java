// Stand-in for the host's plug-in SDK: the host's view of an HTTP request.
package org.zeroturnaround.javarebel;

public interface RebelHttpServletRequest {
    String getQueryString();
}
