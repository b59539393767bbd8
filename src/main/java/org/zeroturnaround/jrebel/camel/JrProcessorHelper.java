/*
 * Tracks per-processor metadata so reloading code can ask whether a bean processor's method still
 * exists and whether two processors wrap the same bean method, and prunes stale per-method
 * processors from a JrMethodProcessor's internal maps. registerProcessor stores a ProcessorInfo in
 * a shared weak registry. isValid and areDuplicates look that info up and fall back to a default
 * that treats unknown processors as valid and never duplicate. The two remove methods work
 * directly on the maps exposed by JrMethodProcessor and remove each stale key from both maps.
 */
package org.zeroturnaround.jrebel.camel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.camel.Consume;
import org.apache.camel.Endpoint;
import org.apache.camel.Processor;
import org.apache.camel.component.bean.BeanInfo;
import org.apache.camel.component.bean.MethodInfo;

/**
 * Helper class to determine
 * <ul>
 *   <li>If a processor is no longer valid (its method no longer exists)</li>
 *   <li>If a new processor is a duplicate of something that exists</li>
 * </ul>
 */
public class JrProcessorHelper {

    /**
     * Weak keys let an entry disappear once its processor is otherwise unreachable; WeakHashMap is
     * not thread-safe, so every access here synchronizes on this map.
     */
    private static final Map<Processor, ProcessorInfo> registry = new WeakHashMap<Processor, ProcessorInfo>();

    private static final ProcessorInfo defaultInfo = new DefaultInfo();

    public static boolean isValid(Processor processor) { // we need to know if we should call it
        return getProcessorInfo(processor).isValid();
    }

    public static boolean areDuplicates(Processor processor, Processor processor2) {
        // This can't be done via equals(), as the Processors are the result of mixins,
        // therefore Object.equals() is used instead of whatever contained in Processor subclass
        return getProcessorInfo(processor).isDuplicateOf(getProcessorInfo(processor2));
    }

    /**
     * Strategy set to distinguish Processors that were created by the application developer and
     * Processors that were created by JRebel's normal reloading/reinitialization process
     */
    interface ProcessorInfo {
        boolean isValid();
        boolean isDuplicateOf(ProcessorInfo processorInfo);
    }

    private static class DefaultInfo implements ProcessorInfo {

        public boolean isValid() {
            return true;
        }

        public boolean isDuplicateOf(ProcessorInfo processorInfo) {
            return false;
        }

    }

    /**
     * Strategy for Processors that were created by JRebel's normal reloading/reinitialization process
     */
    public static class BeanProcessorInfo implements ProcessorInfo {

        private final Object target;
        private final Method method;

        public BeanProcessorInfo(Object target, Method method) {
            this.target = target;
            this.method = method;
        }

        public boolean isValid() {

            // Searches the target's runtime class and then each superclass, so an inherited method
            // still counts; Method.equals compares declaring class, name, parameter and return
            // types, so a method whose signature changed no longer matches.
            return containsMethod(target.getClass(), method);
        }

        private boolean containsMethod(Class<?> klass, Method method) {
            if (klass == null) {
                return false;
            }
            for (Method m : klass.getDeclaredMethods()) {
                if (m.equals(method)) {
                    return true;
                }
            }
            return containsMethod(klass.getSuperclass(), method);
        }

        public boolean isDuplicateOf(ProcessorInfo processorInfo) {
            // An info is never a duplicate of itself, and only another BeanProcessorInfo can
            // match; targets compare by identity, so two distinct but equal bean instances are not
            // duplicates.
            if (this == processorInfo || !(processorInfo instanceof BeanProcessorInfo)) {
                return false;
            }
            BeanProcessorInfo other = (BeanProcessorInfo) processorInfo;

            return this.target == other.target
                && this.method.equals(other.method);
        }

    }

    private static ProcessorInfo getProcessorInfo(Processor processor) {
        synchronized (registry) {
            ProcessorInfo info = registry.get(processor);
            if (info == null)
                return defaultInfo;
            return info;
        }
    }

    public static void registerProcessor(Processor processor, ProcessorInfo info) {
        synchronized (registry) {
            registry.put(processor, info);
        }
    }

    public static void removeDuplicateProcessors(JrMethodProcessor methodProcessor, Object bean, Method method) {
        Processor oldProcessor = null;
        Map<Processor, BeanInfo> internalMap = methodProcessor.jrGetProcessorInfo();

        // Only the first entry whose BeanInfo knows the method and whose type is exactly the
        // bean's class is taken; a BeanInfo for a superclass type does not match.
        for (Map.Entry<Processor, BeanInfo> internalInfo : internalMap.entrySet()) {
            if (internalInfo.getValue().getMethodInfo(method) != null
                && internalInfo.getValue().getType().equals(bean.getClass())) {
                    oldProcessor = internalInfo.getKey();
                    break;
                }
        }

        if (oldProcessor != null) {
            // The same key is removed from both maps so the info map and the dispatch map stay in
            // step.
            internalMap.remove(oldProcessor);
            methodProcessor.jrGetMethods().remove(oldProcessor);
        }
    }

    public static void removeAllObsoleteProcessors(Processor processor, Object bean, Endpoint endpoint) {
        if (processor instanceof JrMethodProcessor) {
            JrMethodProcessor jrProcessor = (JrMethodProcessor) processor;
            // Pruning runs only when the dispatch map holds more entries than the bean has
            // @Consume methods for this endpoint, for example 3 entries against 2 matching
            // methods.
            if (jrProcessor.jrGetMethods().size() > countEndpointMethods(endpoint, bean)) {
                removeProcessor(bean, jrProcessor);
            }
        }
    }

    private static void removeProcessor(Object bean, JrMethodProcessor jrProcessor) {
        Map<Processor, BeanInfo> internalMap = jrProcessor.jrGetProcessorInfo();
        // Iterates over a copy of the keys because entries are removed from the map inside the
        // loop, which would otherwise break the iteration.
        for (Processor internal : new ArrayList<Processor>(internalMap.keySet())) {
            if (!allMethodsExist(bean, internalMap.get(internal))) {
                jrProcessor.jrGetMethods().remove(internal);
                internalMap.remove(internal);
            }
        }
    }

    private static boolean allMethodsExist(Object bean, BeanInfo info) {
        // Unlike containsMethod, only methods declared on the bean's own class are checked, so a
        // MethodInfo pointing at an inherited method makes its processor count as obsolete.
        Method[] beanMethods = bean.getClass().getDeclaredMethods();
        for (MethodInfo methodInfo : info.getMethods()) {
            if (!Arrays.asList(beanMethods).contains(methodInfo.getMethod())) {
                return false;
            }
        }
        return true;
    }

    private static int countEndpointMethods(Endpoint endpoint, Object bean) {
        int methodCount = 0;
        for (Method method : bean.getClass().getDeclaredMethods()) {
            Consume consumeAnnotation = method.getAnnotation(Consume.class);

            if (consumeAnnotation != null) {
                String uri = getUri(consumeAnnotation);
                if (uri.startsWith("servlet")) {
                    uri = uri.replaceAll("/+", "/");
                }
                if (uri.equals(endpoint.getEndpointUri())) {
                    methodCount++;
                }
            }
        }
        return methodCount;
    }

    private static String getUri(Consume consumeAnnotation) {
        try {
            // A NoSuchMethodError here means the Consume annotation on the classpath has no
            // value() element, so uri() is read instead.
            return consumeAnnotation.value();
        } catch (NoSuchMethodError err) {
            return consumeAnnotation.uri();
        }
    }

}
