// Stand-in for the host's plug-in SDK: the host's view of a web application's servlet context.
package org.zeroturnaround.javarebel;

public interface RebelServletContext {
}
