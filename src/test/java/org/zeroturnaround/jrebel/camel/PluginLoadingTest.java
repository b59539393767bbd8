/*
 * Checks that the plug-in detects Camel through a class loader and a resource lookup, and that its
 * processors apply to the Camel classes present on the class path. Each listed class whose class
 * file exists is loaded with System.out captured. Its name must then appear in a processing
 * message, and no "Failed to process" may appear. The test-mode-only names must stay unprocessed
 * here, and the JMX property must stay unset.
 */
package org.zeroturnaround.jrebel.camel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

/** Job 1: the plug-in loads under the host and each processor applies to its Camel 3.8.0 class. */
public class PluginLoadingTest {

    /** Every class name that preinit registers outside test mode. */
    private static final String[] PROCESSED = {
        "org.apache.camel.impl.DefaultCamelContext", "org.apache.camel.impl.AbstractCamelContext",
        "org.apache.camel.impl.engine.AbstractCamelContext", "org.apache.camel.builder.RouteBuilder",
        "org.apache.camel.component.websocket.WebsocketComponent", "org.apache.camel.component.bean.BeanInfo",
        "org.apache.camel.impl.CamelPostProcessorHelper", "org.apache.camel.impl.engine.CamelPostProcessorHelper",
        "org.apache.camel.component.seda.SedaConsumer", "org.apache.camel.component.bean.BeanComponent",
        "org.apache.camel.util.ObjectHelper", "org.apache.camel.util.ResourceHelper",
        "org.apache.camel.support.ResourceHelper", "org.apache.camel.component.xslt.XsltEndpoint",
        "org.apache.camel.component.xslt.saxon.XsltSaxonEndpoint", "org.eclipse.jetty.servlet.ServletHandler",
        "org.apache.camel.util.LRUCacheFactory", "org.apache.camel.impl.SubscribeMethodProcessor",
        "org.apache.camel.impl.engine.SubscribeMethodProcessor", "org.apache.camel.impl.ProcessorEndpoint",
        "org.apache.camel.support.ProcessorEndpoint", "org.apache.camel.impl.DefaultShutdownStrategy",
        "org.apache.camel.model.RouteDefinition", "org.apache.camel.spring.spi.BridgePropertyPlaceholderConfigurer",
    };

    /** Registered in test mode only. */
    private static final String[] TEST_MODE_ONLY = {
        "org.springframework.jms.listener.AbstractPollingMessageListenerContainer",
        "org.apache.activemq.ActiveMQMessageConsumer", "org.springframework.jms.listener.DefaultMessageListenerContainer",
    };

    @Test
    public void checksForCamelOnTheClassPath() {
        ClassLoader withCamel = getClass().getClassLoader();
        assertTrue(new CamelPlugin().checkDependencies(withCamel, name -> classFile(withCamel, name)));
        // A null parent leaves only the bootstrap classes, so no Camel class file is found.
        ClassLoader withoutCamel = new URLClassLoader(new URL[0], null);
        assertFalse(new CamelPlugin().checkDependencies(withoutCamel, name -> classFile(withoutCamel, name)));
    }

    @Test
    public void everyProcessorAppliesToItsClass() throws Exception {
        ClassLoader cl = getClass().getClassLoader();
        // An array so the lambda can count.
        int[] loaded = {0};
        String output = TestModeTest.printed(() -> {
            for (String name : PROCESSED) {
                if (classFile(cl, name) != null) {
                    // Initializing the class triggers its loading, which is when the host applies
                    // a processor and prints its message.
                    Class.forName(name, true, cl);
                    loaded[0]++;
                }
            }
            for (String name : TEST_MODE_ONLY) {
                Class.forName(name, true, cl);
            }
        });
        // Prints the captured text again so it stays visible in the test log.
        System.out.print(output);
        // 17 of the 24 listed names exist on this class path; changing the dependencies changes
        // this count.
        assertEquals(17, loaded[0]);
        assertFalse(output.contains("Failed to process"));
        for (String name : TEST_MODE_ONLY) {
            // The trailing newline anchors the full name, so a longer class name that begins with
            // the same text does not count.
            assertFalse(name + " is processed outside test mode", output.contains(" to " + name + "\n"));
        }
        // TestModeTest expects "true" here in test mode.
        assertNull(System.getProperty("org.apache.camel.jmx.disabled"));
        for (String name : PROCESSED) {
            if (classFile(cl, name) != null) {
                assertTrue(name + " was not processed", output.contains(" to " + name + "\n"));
            }
        }
    }

    private static URL classFile(ClassLoader cl, String name) {
        return cl.getResource(name.replace('.', '/') + ".class");
    }
}
