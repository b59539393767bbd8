// Stand-in for the host's plug-in SDK: finds a class file without loading the class.
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface ClassResourceSource {
    /** The class file of the named class, or null when there is none. */
    URL getClassResource(String className);
}
