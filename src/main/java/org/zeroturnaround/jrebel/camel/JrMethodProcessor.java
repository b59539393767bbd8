package org.zeroturnaround.jrebel.camel;

import java.util.Map;

import org.apache.camel.AsyncProcessor;
import org.apache.camel.Predicate;
import org.apache.camel.Processor;
import org.apache.camel.component.bean.BeanInfo;

/**
 * Mixin for processors that dispatch to per-method bean processors,
 * exposing their internal maps so obsolete processors can be removed.
 */
public interface JrMethodProcessor {
    /**
     * Callers remove an obsolete per-method processor from both of these maps together.
     */
    public Map<Processor, BeanInfo> jrGetProcessorInfo();
    public Map<AsyncProcessor, Predicate> jrGetMethods();
}
