// Stand-in for the host's plug-in SDK: a resource behind a URL; only file: URLs have a
// modification time.
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.URI;
import java.net.URL;

public class FileResource {
    private final URL url;
    private final File file;

    public FileResource(URL url) {
        this.url = url;
        this.file = "file".equals(url.getProtocol()) ? new File(URI.create(url.toString())) : null;
    }

    /** Milliseconds, or 0 where the resource is not a file. */
    public long lastModified() {
        return file == null ? 0 : file.lastModified();
    }

    public String toString() {
        return url.toString();
    }
}
