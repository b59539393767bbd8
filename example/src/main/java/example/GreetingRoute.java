package example;

import org.apache.camel.builder.RouteBuilder;

/** Edit the message below and recompile while the example runs. */
public class GreetingRoute extends RouteBuilder {
    @Override
    public void configure() {
        // The timer fires every 3000 ms, and each firing logs the message once.
        from("timer:greeting?period=3000").routeId("greeting")
            .log("Hello from the first route");
    }
}
