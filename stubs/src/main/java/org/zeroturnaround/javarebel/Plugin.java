// Stand-in for the host's plug-in SDK: the entry type the host loads.
package org.zeroturnaround.javarebel;

public interface Plugin {
    boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

    void preinit();

    String getId();

    String getName();

    String getDescription();

    String getAuthor();

    String getWebsite();
}
