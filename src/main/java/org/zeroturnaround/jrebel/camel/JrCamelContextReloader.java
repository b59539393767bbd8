package org.zeroturnaround.jrebel.camel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.RouteService;
import org.apache.camel.model.RouteDefinition;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.camel.cbp.JrCamelContext;
import org.zeroturnaround.jrebel.camel.cbp.JrRouteBuilder;

// do the reload
public class JrCamelContextReloader implements Runnable {

  private static final Logger logger = LoggerFactory.getLogger("Camel");
  private final CamelContext context;

  public JrCamelContextReloader(CamelContext context) {
    this.context = context;
  }

  @Override
  public void run() {
    // The cast fails for other context types; DefaultExchangeCBP starts this runnable only for
    // JrCamelContext instances.
    JrCamelContext jrContext = (JrCamelContext) context;
    jrContext.jr_checkAndReload();
  }

  public void doReloadContext(List<RouteBuilder> routeBuilders, Map<String, RouteService> routeServices) throws Exception {

    // A reload arriving before the context has started is dropped, not queued.
    if (!context.getStatus().isStarted()) {
      logger.info("Ignoring reload event for camel context that hasn't started: {}", context);
      return;
    }

    doReloadContextInternal(routeBuilders, routeServices);
  }

  private void doReloadContextInternal(List<RouteBuilder> routeBuilders, Map<String, RouteService> routeServices) throws Exception {
    logger.infoEcho("Updating CamelContext due to change in RouteBuilder");

    //now we have to stop/replace/start all the routes from all the routeBuilders
    for (RouteBuilder rb : routeBuilders) {
      //we have to collect the routes first so we don't modify the collection we are iterating over
      List<RouteDefinition> routeDefs = new ArrayList<RouteDefinition>(rb.getRouteCollection().getRoutes());
      if (routeDefs.size() > 0) {
        //first remove all routes from this builder (they'll be automagically replaced when we call configure)
        for (RouteDefinition rdef : routeDefs) {
          // idOrCreate assigns an id from the node id factory when the definition has none, so
          // stop and remove hit the same route.
          String id = rdef.idOrCreate(context.getNodeIdFactory());
          logger.info("Shutting down route {}", id);
          // Camel removes only stopped routes, so stopping must come first.
          context.stopRoute(id);
          context.removeRoute(id);
        }

        //this will assign and start (resume) all the new routes from the route builder
        ((JrRouteBuilder) rb).jr_reconfigure(context);
      } else {
        logger.infoEcho("No routes to shut down in camel context: " + context);
      }
    }
  }

  public static void removeWebsocketServlets(Map<String, Object> servlets, Object servletToBeRemoved) {
    if (servletToBeRemoved == null || servlets == null || servlets.isEmpty()) {
      return;
    }

    // Removing through the iterator avoids ConcurrentModificationException; every path mapped to
    // the servlet is removed, not only the first.
    Iterator<Map.Entry<String, Object>> it = servlets.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Object> entry = it.next();
      if (servletToBeRemoved.equals(entry.getValue())) {
        logger.debug("Removed servlet for path {}", entry.getKey());
        it.remove();
      }
    }
  }
}
