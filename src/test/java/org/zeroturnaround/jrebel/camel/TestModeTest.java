/*
 * Checks what the plug-in changes when test hacks are enabled: JMX is switched off, and Spring's
 * polling listener container and ActiveMQ's consumer behave differently. It also checks that a
 * request whose query string carries MARKER skips the reload listeners. printed captures
 * System.out around an action and is also used by PluginLoadingTest. The request helpers of
 * RouteReloadTest drive requests through the host, with a servlet context bound into the Camel
 * registry.
 */
package org.zeroturnaround.jrebel.camel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.RoutesBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.Test;
import org.springframework.jms.listener.AbstractPollingMessageListenerContainer;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.zeroturnaround.javarebel.RebelServletContext;

/** Job 11, in a JVM started with rebel.enable_test_hacks=true. */
public class TestModeTest {
    /**
     * The marker parameter follows another one, so it is found within the query string, not only
     * at its start.
     */
    private static final String MARKER = "a=1&camelTestModeDisableRequestListener";

    /** Runs the action with the console captured, and answers what it printed. */
    static String printed(Action action) throws Exception {
        // System.out is put back in finally even if the action throws; the exception then
        // propagates and the captured text is dropped.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return log.toString();
    }

    interface Action {
        void run() throws Exception;
    }

    @Test
    public void jmxIsOffAndTheJmsPatchesApply() throws Exception {
        assertEquals("true", System.getProperty("org.apache.camel.jmx.disabled"));

        DefaultMessageListenerContainer container = new DefaultMessageListenerContainer();
        // Sets 10 ms, yet the field must read 15000 below, so the patched container keeps 15000
        // whatever value is set.
        container.setReceiveTimeout(10);
        Field timeout = AbstractPollingMessageListenerContainer.class.getDeclaredField("receiveTimeout");
        timeout.setAccessible(true);
        assertEquals(15000L, timeout.get(container));
        // Called by reflection; when it runs, the patched container must print that the setup
        // failure is ignored.
        Method recover = DefaultMessageListenerContainer.class.getDeclaredMethod("recoverAfterListenerSetupFailure");
        recover.setAccessible(true);
        assertTrue(printed(() -> recover.invoke(container)).contains("Ignore listener setup failure."));

        Connection connection = new ActiveMQConnectionFactory("vm://test?broker.persistent=false&broker.useJmx=false").createConnection();
        try {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = session.createConsumer(session.createQueue("q"));
            Object[] received = {"not called"};
            String log = printed(() -> {
                // With the interrupt flag set before receive, the patched consumer must return
                // null and log that its queue shut down.
                Thread.currentThread().interrupt();
                try {
                    received[0] = consumer.receive(1000);
                } finally {
                    // Clears the flag so it does not leak into later code on this thread.
                    Thread.interrupted();
                }
            });
            assertNull("an interrupted receive answers null", received[0]);
            assertTrue(log.contains("ActiveMQ message queue shut down"));
        } finally {
            connection.close();
        }
    }

    @Test
    public void markedRequestSkipsTheReloadListenersOnce() throws Exception {
        Sources sources = new Sources();
        RebelServletContext servletContext = new RebelServletContext() { };
        DefaultCamelContext context = new DefaultCamelContext();
        context.getRegistry().bind("servletContext", servletContext);
        // Every compileRoute call rewrites the same Marked class, so only a reload changes what
        // direct:marked answers.
        compileRoute(sources, "one");
        context.addRoutes((RoutesBuilder) sources.load("Marked").getDeclaredConstructor().newInstance());
        context.start();
        ProducerTemplate template = context.createProducerTemplate();
        try {
            // a plain request held open keeps the background reloader waiting
            CountDownLatch plainDone = RouteReloadTest.hold(servletContext, null);
            compileRoute(sources, "two");
            String[] served = new String[1];
            RouteReloadTest.request(servletContext, MARKER, () -> served[0] = template.requestBody("direct:marked", "", String.class));
            assertEquals("the marked request reloaded nothing", "one", served[0]);
            RouteReloadTest.request(servletContext, null, () -> served[0] = template.requestBody("direct:marked", "", String.class));
            assertEquals("the next request reloads as usual", "two", served[0]);
            plainDone.countDown();

            // a marked request held open is not counted: the background reloads meanwhile
            CountDownLatch markedDone = RouteReloadTest.hold(servletContext, MARKER);
            compileRoute(sources, "three");
            assertTrue(Sources.eventually(() -> "three".equals(template.requestBody("direct:marked", "", String.class))));
            markedDone.countDown();
        } finally {
            // Stops the context even if an assertion fails; held requests are released inside the
            // try only.
            context.stop();
        }
    }

    private static void compileRoute(Sources sources, String body) throws Exception {
        // The route id is fixed to "marked" and only the constant body changes between compiles.
        sources.compile("Marked", "public class Marked extends org.apache.camel.builder.RouteBuilder {"
                + " public void configure() { from(\"direct:marked\").routeId(\"marked\").setBody(constant(\"" + body + "\")); } }");
    }
}
