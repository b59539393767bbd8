package org.zeroturnaround.jrebel.camel;

import org.apache.camel.CamelContext;
import org.apache.camel.model.RoutesDefinition;

/**
 * Mixin for route builders that can be reconfigured on a context.
 */
public interface JrRouteBuilder {
    /**
     * Rebuilds this builder's routes against the given context.
     */
    void reconfigure(CamelContext context);

    RoutesDefinition getRouteCollection();
}
