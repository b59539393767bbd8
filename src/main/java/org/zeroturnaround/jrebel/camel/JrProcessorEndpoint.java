package org.zeroturnaround.jrebel.camel;

import org.apache.camel.Processor;

/**
 * Mixin exposing the processor of an endpoint.
 */
public interface JrProcessorEndpoint {

    /**
     * Returns the processor this endpoint dispatches to.
     */
    public Processor getProcessor();

}
