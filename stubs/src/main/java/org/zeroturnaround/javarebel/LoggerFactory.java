// Stand-in for the host's plug-in SDK.
package org.zeroturnaround.javarebel;

public class LoggerFactory {
    public static Logger getLogger(String name) {
        return new Logger(name);
    }
}
