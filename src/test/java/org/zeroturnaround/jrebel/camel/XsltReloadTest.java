/*
 * Checks that the xslt and xslt-saxon endpoints apply a stylesheet changed on disk to the next
 * exchange. The stylesheet is either named on the class path or given as a file: path. Each test
 * writes a stylesheet whose output is "one", transforms twice, rewrites it to output "two" and
 * expects "two" at once.
 */
package org.zeroturnaround.jrebel.camel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.After;
import org.junit.Test;

/** Job 7: the next exchange uses the changed stylesheet. */
public class XsltReloadTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own context, which
     * stop() ends.
     */
    private final DefaultCamelContext context = new DefaultCamelContext();

    /**
     * The stylesheet prints output as text for any input, so transforming "<a/>" with output "two"
     * gives exactly "two".
     */
    private static void write(File stylesheet, String output) throws Exception {
        long before = stylesheet.lastModified();
        Files.writeString(stylesheet.toPath(), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output method=\"text\"/><xsl:template match=\"/\">" + output + "</xsl:template></xsl:stylesheet>");
        Sources.changedSince(stylesheet, before);
    }

    /** Transforms twice with the first stylesheet, then once after it changed on disk. */
    private void assertReloads(String endpoint, String stylesheetName, boolean onClassPath) throws Exception {
        Sources sources = new Sources();
        File stylesheet = new File(sources.dir, stylesheetName);
        write(stylesheet, "one");
        context.setApplicationContextClassLoader(sources.loader);
        // For example "xslt:style.xsl" on the class path, or "xslt:file:" followed by the file's
        // path.
        String uri = endpoint + (onClassPath ? stylesheetName : "file:" + stylesheet.getPath());
        context.addRoutes(new RouteBuilder() {
            public void configure() {
                from("direct:in").to(uri);
            }
        });
        context.start();
        ProducerTemplate template = context.createProducerTemplate();
        assertEquals("one", template.requestBody("direct:in", "<a/>", String.class));
        assertEquals("one", template.requestBody("direct:in", "<a/>", String.class));
        write(stylesheet, "two");
        // No pause follows the write, so the very next exchange must see the change.
        assertEquals("two", template.requestBody("direct:in", "<a/>", String.class));
    }

    @After
    public void stop() {
        context.stop();
    }

    @Test
    public void xsltFromTheClassPath() throws Exception {
        assertReloads("xslt:", "style.xsl", true);
    }

    @Test
    public void saxonFromTheClassPath() throws Exception {
        assertReloads("xslt-saxon:", "style.xsl", true);
    }

    @Test
    public void xsltFromAFile() throws Exception {
        assertReloads("xslt:", "style.xsl", false);
    }
}
