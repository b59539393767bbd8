/*
 * Checks the three ways RouteBuilder changes reach a running context: a background reloader, a
 * reload before a servlet request, and a Spring bean-change event. Builders are compiled at run
 * time through Sources, added to one DefaultCamelContext and later recompiled under the same name.
 * Binding servletContext into the context's registry ties the context to requests passed through
 * the host's request integration by request and hold. Each test makes its own Sources, and stop
 * closes the context afterwards.
 */
package org.zeroturnaround.jrebel.camel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.camel.ProducerTemplate;
import org.apache.camel.Route;
import org.apache.camel.RoutesBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.After;
import org.junit.Test;
import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.javarebel.RebelHttpServletRequest;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.spring.beans.BeanChangeEvent;

/** Jobs 2, 3 and 4: routes rebuilt in the background, before a request, and on a Spring event. */
public class RouteReloadTest {
    /**
     * A new context per test, since JUnit 4 makes a new instance for each test method.
     */
    private final DefaultCamelContext context = new DefaultCamelContext();
    /**
     * Tests that bind this object into the registry pass the same object to request and hold.
     */
    private final RebelServletContext servletContext = new RebelServletContext() {};
    /**
     * Assigned at the start of each test, not in the constructor.
     */
    private Sources sources;
    private ProducerTemplate template;

    /** A builder whose route "name" answers on direct:name with the body given, after a pause. */
    private Class<?> builder(String name, String configure) throws Exception {
        // Recompiling an existing name rewrites its class file, and the host reloads it; load then
        // returns the same Class object as before.
        sources.compile(name, "public class " + name + " extends org.apache.camel.builder.RouteBuilder {"
                + " public void configure() throws Exception { " + configure + " } }");
        return sources.load(name);
    }

    private static String route(String name, String body) {
        // The route id equals the name, so context.getRoute(name) finds it, and constant keeps the
        // body fixed whatever comes in.
        return "from(\"direct:" + name + "\").routeId(\"" + name + "\").setBody(constant(\"" + body + "\"));";
    }

    private void start(Class<?>... builders) throws Exception {
        for (Class<?> builder : builders) {
            context.addRoutes((RoutesBuilder) builder.getDeclaredConstructor().newInstance());
        }
        context.start();
        template = context.createProducerTemplate();
    }

    private String call(String name) {
        return template.requestBody("direct:" + name, "", String.class);
    }

    /** Passes a request with that query string through the host's request listeners. */
    static void request(RebelServletContext servletContext, String query, Runnable handler) throws Exception {
        // A request that only supplies the query string; the response is null.
        RebelHttpServletRequest request = () -> query;
        RequestIntegrationFactory.getInstance().service(servletContext, request, null, handler);
    }

    /** Starts a request on another thread and keeps it running until the latch it answers is counted down. */
    static CountDownLatch hold(RebelServletContext servletContext, String query) throws InterruptedException {
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // The handler counts down running as soon as it begins and then blocks on done, so hold
        // returns only with the request in flight.
        new Thread(() -> {
            try {
                request(servletContext, query, () -> {
                    running.countDown();
                    try {
                        done.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
            } catch (Exception e) {
                // Rethrown on the helper thread, so it does not fail the test by itself.
                throw new IllegalStateException(e);
            }
        }).start();
        running.await();
        return done;
    }

    @After
    public void stop() {
        context.stop();
    }

    @Test
    public void changedBuilderIsRebuiltInTheBackground() throws Exception {
        // Quiet adds no routes, so Greeting is the only route in the context.
        sources = new Sources();
        start(builder("Quiet", "/* no routes */"), builder("Greeting", route("Greeting", "one")));
        Route before = context.getRoute("Greeting");
        // Waits with no change, then checks that the Route object was not replaced.
        Thread.sleep(1500);
        assertSame("nothing changed, nothing rebuilt", before, context.getRoute("Greeting"));

        builder("Greeting", route("Greeting", "two"));
        builder("Quiet", "/* still none */");
        assertTrue(Sources.eventually(() -> "two".equals(call("Greeting"))));
        // One route, not two: the old Greeting was replaced and Quiet still adds none.
        assertEquals(1, context.getRoutes().size());

        context.stop();
        // After stop, the reloader thread named after the context must end.
        assertTrue(Sources.eventually(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("camel-reloader-" + context.getName()))));
    }

    @Test
    public void failingBuilderDoesNotStopTheOthers() throws Exception {
        sources = new Sources();
        start(builder("Failing", route("Failing", "one")), builder("Good", route("Good", "one")));
        // Failing's configure now throws; Good must still be rebuilt.
        builder("Failing", "throw new IllegalStateException(\"broken\");");
        builder("Good", route("Good", "two"));
        assertTrue(Sources.eventually(() -> "two".equals(call("Good"))));
    }

    @Test
    public void requestReloadsWhileTheBackgroundWaitsForRunningRequests() throws Exception {
        sources = new Sources();
        context.getRegistry().bind("servletContext", servletContext);
        start(builder("Web", route("Web", "one")));
        // A plain request held open; per the assert below, the background reloader skips while it
        // runs.
        CountDownLatch release = hold(servletContext, null);

        builder("Web", route("Web", "two"));
        Thread.sleep(2500);
        assertEquals("the background skips while a request runs", "one", call("Web"));
        String[] served = new String[1];
        // A new request reloads before its handler runs, so the handler already sees "two" while
        // the other request is still held.
        request(servletContext, null, () -> served[0] = call("Web"));
        assertEquals("two", served[0]);

        // Ends the held request so its thread can finish.
        release.countDown();
    }

    @Test
    public void requestWaitsForARunningBackgroundReload() throws Exception {
        sources = new Sources();
        context.getRegistry().bind("servletContext", servletContext);
        start(builder("Slow", route("Slow", "one")));
        // configure now sleeps for two seconds before adding the route, so a reload spends that
        // long with the old route removed.
        builder("Slow", "Thread.sleep(2000); " + route("Slow", "two"));
        // The route is gone while the background reload is still inside configure.
        assertTrue("the old route is gone", Sources.eventually(() -> context.getRoute("Slow") == null));
        String[] served = new String[1];
        // The request has to wait for that reload to finish, so it is served by the new route.
        request(servletContext, null, () -> served[0] = call("Slow"));
        assertEquals("two", served[0]);
    }

    @Test
    public void springEventRebuildsRoutesOfItsClassesOnly() throws Exception {
        sources = new Sources();
        Class<?> builder = builder("Bean", route("Bean", "one"));
        start(builder);
        Route before = context.getRoute("Bean");
        // An event for an unrelated class leaves the route untouched.
        JrBeanReloader.fireBeansMayHaveChanged(new BeanChangeEvent(Set.of(String.class)));
        assertSame(before, context.getRoute("Bean"));

        // A suspended context counts as not started here.
        context.suspend();
        JrBeanReloader.fireBeansMayHaveChanged(new BeanChangeEvent(Set.of(builder)));
        assertSame("a context that is not started ignores the event", before, context.getRoute("Bean"));
        context.resume();

        // After resume the same event rebuilds the route; the body is still "one", since the
        // source did not change.
        JrBeanReloader.fireBeansMayHaveChanged(new BeanChangeEvent(Set.of(builder)));
        assertNotSame(before, context.getRoute("Bean"));
        assertEquals("one", call("Bean"));
        assertFalse(context.getRoutes().isEmpty());
    }
}
