package org.zeroturnaround.jrebel.camel;

import java.util.List;

import org.apache.camel.model.RouteDefinition;

/**
 * Mixin for the Camel context which enables it to remove dead endpoints
 * and aids it in reloading correct routes.
 */
public interface JrCamelContext {

    public Object lookupByUri(String uri);

    /**
     * Drops a cached endpoint so that a reloaded route can create it afresh.
     */
    public void removeEndpointByUri(String uri);

    public void stopRoute(String routeId);

    public List<RouteDefinition> getRouteDefinitions();

}
