/*
 * Checks that a websocket route rebuilt from changed source, with the Camel context still running,
 * sends new messages on its path to the new route. A Chat route compiled by Sources runs beside a
 * fixed /keep route on the same port. Messages are first tagged with version "one"; then Chat is
 * recompiled as "two" and the test waits for a "two" tag.
 */
package org.zeroturnaround.jrebel.camel;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.camel.RoutesBuilder;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.Test;

/** Job 9: after its route is reloaded, a websocket path reaches the new route's consumer. */
public class WebsocketReloadTest {
    /**
     * Written by Camel consumer threads while the test thread reads it. Public so the compiled
     * Chat class can add to it by this class's name.
     */
    public static final List<String> RECEIVED = new CopyOnWriteArrayList<>();

    /**
     * Each body is stored as version, colon, body: version "two" with body "again" gives
     * "two:again".
     */
    private static void chatRoute(Sources sources, int port, String version) throws Exception {
        sources.compile("Chat", "public class Chat extends org.apache.camel.builder.RouteBuilder {"
                + " public void configure() { from(\"websocket://localhost:" + port + "/chat\").routeId(\"chat\")"
                + ".process(e -> " + WebsocketReloadTest.class.getName() + ".RECEIVED.add(\"" + version
                + ":\" + e.getMessage().getBody(String.class))); } }");
    }

    private static void send(int port, String path, String text) throws Exception {
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + port + path), new WebSocket.Listener() { })
                .get(5, TimeUnit.SECONDS);
        socket.sendText(text, true).get(5, TimeUnit.SECONDS);
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS);
    }

    @Test
    public void reloadedRouteGetsAFreshServlet() throws Exception {
        int port;
        // Port 0 lets the operating system choose a free port, and the socket is closed at once so
        // Jetty can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Sources sources = new Sources();
        chatRoute(sources, port, "one");
        DefaultCamelContext context = new DefaultCamelContext();
        try {
            context.addRoutes((RoutesBuilder) sources.load("Chat").getDeclaredConstructor().newInstance());
            // keeps the Jetty server of this port running while the chat route is rebuilt
            context.addRoutes(new RouteBuilder() {
                public void configure() {
                    from("websocket://localhost:" + port + "/keep").process(e -> RECEIVED.add("keep"));
                }
            });
            context.start();
            send(port, "/chat", "hi");
            assertTrue(Sources.eventually(() -> RECEIVED.contains("one:hi")));

            chatRoute(sources, port, "two");
            // Sending inside the condition gives each retry a fresh message; tries that still
            // reach the old route add only "one:again".
            assertTrue(Sources.eventually(() -> {
                send(port, "/chat", "again");
                Thread.sleep(200);
                return RECEIVED.contains("two:again");
            }));
            // the other route of that server was rebuilt too, and its path still answers
            send(port, "/keep", "");
            assertTrue(Sources.eventually(() -> RECEIVED.contains("keep")));
        } finally {
            // In finally so the port is freed even when an assertion fails.
            context.stop();
        }
    }
}
