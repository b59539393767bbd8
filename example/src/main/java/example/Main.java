/*
 * Starts a default Camel context holding GreetingRoute, then joins the main thread to itself,
 * which never returns, so the timer route keeps logging.
 */
package example;

import org.apache.camel.impl.DefaultCamelContext;

/** Runs GreetingRoute until the process is stopped. */
public class Main {
    public static void main(String[] args) throws Exception {
        DefaultCamelContext context = new DefaultCamelContext();
        context.addRoutes(new GreetingRoute());
        context.start();
        Thread.currentThread().join();
    }
}
