// Stand-in for the host's plug-in SDK: a stream that carries the URL it was read from.
package org.zeroturnaround.javarebel.util;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.net.URL;

public class InputStreamDecorator extends FilterInputStream {
    public final URL url;

    private InputStreamDecorator(InputStream in, URL url) {
        super(in);
        this.url = url;
    }

    public static InputStream decorateReloadStream(InputStream in, URL url) {
        return url == null ? in : new InputStreamDecorator(in, url);
    }
}
