package org.zeroturnaround.jrebel.camel;

/**
 * Mixin for route definitions that can clean up after reloading.
 */
public interface JrRouteDefinition {

    /**
     * Cleanup hook run on a route definition after reloading.
     */
    void jrCleanup();

}
