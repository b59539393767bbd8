package org.zeroturnaround.jrebel.camel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.RoutesBuilder;
import org.apache.camel.component.bean.BeanProcessor;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.spi.Registry;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.util.VersionStats;

/**
 * Utility that implements all the reloading logic for a Camel context.
 */
public class CamelReloadUtil {

    private final static Logger log = LoggerFactory.getLogger(CamelPlugin.PRODUCT_PREFIX);

    /**
     * MonitorUtil key entered while routes are rebuilt or endpoints looked up.
     */
    public static String SPRING_MUST_CHECK = "SPRING_MUST_CHECK";

    private final CamelContext context;
    private final JrCamelContext jrContext;
    // ensures that reloading doesn't happen parallel
    private final ReentrantLock reloadingLock = new ReentrantLock();
    /**
     * One reloader per context; the thread that runs it is created in onStart.
     */
    private final BackgroundReloader backgroundReloader = new BackgroundReloader(this);
    private final JMSTestHackListener jmsHack = new JMSTestHackListener(this);
    // use null for no-spring-environment to avoid loading spring classes
    private final CamelSpringListener springListener = hasSpring() ? new CamelSpringListener(this) : null;

    /**
     * Read via syncCopy, which locks on the wrapper as the synchronized wrappers require.
     */
    private final Set<Class<?>> monitoredClasses = Collections.synchronizedSet(new HashSet<Class<?>>());
    private final Set<JrRouteBuilder> routeBuilders = Collections.synchronizedSet(new HashSet<JrRouteBuilder>());
    // bean class -> endpoint uri, with weak keys
    private final Map<Class<?>, String> endpoints = Collections.synchronizedMap(new WeakHashMap<Class<?>, String>());

    private volatile Thread backgroundThread = null;
    private volatile RebelServletContext servletContext;

    // a Dirty flag to prevent unnecessary doReload() calls. Cleared in reload()
    private volatile boolean dirty = false;

    /**
     * Listener passed to the reloader as cel.weak; each class event may mark the context dirty.
     */
    private final ClassEventListenerAdapter cel = new ClassEventListenerAdapter(0) {
        public void onClassEvent(int eventType, Class<?> clazz) {
            onClassReload(clazz);
        }
    };

    private final RequestListenerAdapter requestListener = new RequestListenerAdapter(0) {
        @Override
        public void beforeRequest() throws Exception {
            if (JMSTestHackListener.ignoreRequests()) return;
            StopWatch sw = log.createStopWatch(CamelReloadUtil.class.getSimpleName() + "#beforeRequest");
            try {
                if (reload()) {
                    log.info("reloaded by request listener");
                }
            } finally {
                sw.stop();
            }
        }
    };

    public CamelReloadUtil(CamelContext context) {
        this.context = context;
        // JrCamelContext is added to the context class by class processing
        jrContext = (JrCamelContext) context;
        VersionStats.reportPackageImplVersion("camel", context.getClass());
    }

    public void onStart() {
        jmsHack.start();

        if (springListener != null) {
            springListener.register();
        }

        // Started only once; onStop clears the field, so a later onStart creates a fresh thread.
        if (backgroundThread == null) {
            backgroundThread = new Thread(backgroundReloader, "camel-reloader-" + context.getName());
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        }

        // onStop removed the class listener: a restart registers it again, once, for every known class.
        ReloaderFactory.getInstance().removeClassReloadListener(cel.weak);
        for (Class<?> clazz : getAllMonitoredClasses()) {
            ReloaderFactory.getInstance().addClassReloadListener(clazz, cel.weak);
        }

        servletContext = getServletContext();
        if (servletContext != null) {
            // Listener tied to the servlet context, so a reload can run before each request is
            // served.
            RequestIntegrationFactory.getInstance().addRequestListener(servletContext, requestListener.weak);
        }
    }

    public void onStop() {
        if (servletContext != null) {
            RequestIntegrationFactory.getInstance().removeRequestListener(servletContext, requestListener.weak);
            servletContext = null;
        }

        ReloaderFactory.getInstance().removeClassReloadListener(cel.weak);
        if (backgroundThread != null) {
            backgroundReloader.shouldStop();
            // Interrupt ends Thread.sleep at once; shouldStop alone would wait out the current
            // sleep.
            backgroundThread.interrupt();
            backgroundThread = null;
        }
        if (springListener != null) {
            springListener.unregister();
        }
        jmsHack.stop();
    }

    /**
     * Reload Camel configuration if required.
     * @return true if reloaded, false if not reloaded or busy
     * @throws InterruptedException if interrupted while waiting for the reloading lock
     */
    boolean reload() throws InterruptedException {
        // Returns at once when called re-entrantly from a thread already holding the lock.
        if (shouldNotReload()) return false;

        // Callers get false after 10 seconds instead of blocking while another reload runs.
        if (!reloadingLock.tryLock(10, TimeUnit.SECONDS)) {
            return false;
        }

        boolean reloaded = false;
        try {
            // May run class events and set dirty, so dirty is read only after this call.
            ReloaderUtil.checkAndReload(getAllMonitoredClasses());
            if (dirty) {
                // Cleared before doReload, so a class event during the rebuild marks the context
                // dirty for the next cycle.
                dirty = false;
                reloaded = true;
                doReload();
            }
        } finally {
            reloadingLock.unlock();
        }
        return reloaded;
    }

    /**
     * Check if async reloading should not occur for this Camel context.
     * @return true if async reloading should not occur
     * @throws InterruptedException
     */
    private boolean shouldNotReload() throws InterruptedException {
        if (!context.getStatus().isStarted()) {
            log.info("Ignoring reload event for camel context that hasn't started: {}", context);
            return true;
        }
        // True when called from inside a reload on the same thread.
        return reloadingLock.isHeldByCurrentThread();
    }

    RebelServletContext getServletContext() {
      Collection<RebelServletContext> contextSet = null;
      try {
        // Uses lookupByType if the Registry has it, which returns a map; otherwise falls back to
        // findByType, which returns a collection.
        Method m = Registry.class.getMethod("lookupByType", Class.class);
        contextSet = ((Map<String,RebelServletContext>)m.invoke(context.getRegistry(), RebelServletContext.class)).values();
      }
      catch (NoSuchMethodException e) {
        try {
          Method m = Registry.class.getMethod("findByType", Class.class);
          contextSet = (Collection<RebelServletContext>)m.invoke(context.getRegistry(), RebelServletContext.class);
        }
        catch (NoSuchMethodException e2) {
          log.warn("could not find a method to look up ServletContext from  Registry");
        }
        catch (Exception e2) {
          log.error("Failed to look up ServletContext from  Registry", e2);
        }
      }
      catch (Exception e) {
        log.error("Failed to look up ServletContext from  Registry", e);
      }

      if (contextSet != null && !contextSet.isEmpty()) {
        // With several servlet contexts, only the first one returned is used.
        return contextSet.iterator().next();
      } else {
        try {
          return (RebelServletContext) ReflectionUtil.invoke(context, "getServletContext");
        } catch (Exception e) {
          // No servlet context available
          return null;
        }
      }
    }

    /**
     * Recreate routes defined in all currently known RouteBuilder classes.
     */
    private void doReload() {
        // suppress spring checks while the routes are rebuilt
        MonitorUtil.enter(SPRING_MUST_CHECK);
        // Restored in finally, together with the monitor exit, even if rebuilding fails.
        IntegrationFactory.getInstance().disableSecurityManager();
        try {
            log.info("Updating {} {}", MiscUtil.identityToString(context), context.getName());

            // Loops over a copy, so builders added during the rebuild do not break the loop; one
            // builder failing does not stop the rest.
            for (JrRouteBuilder routeBuilder : syncCopy(routeBuilders)) {
                try {
                    reconfigure(routeBuilder);
                } catch (Exception e) {
                    log.error("failed to reload routes", e);
                }
            }

            log.info("Finished updating CamelContext");
        } finally {
            IntegrationFactory.getInstance().enableSecurityManager();
            MonitorUtil.exit(SPRING_MUST_CHECK);
        }
    }

    /**
     * Shutdown and remove old routes before recreating them from the route builder.
     */
    private void reconfigure(JrRouteBuilder routeBuilder) throws Exception {
        // Copied because the removals below change the context's definitions.
        List<RouteDefinition> routeDefs = new ArrayList<RouteDefinition>(routeBuilder.getRouteCollection().getRoutes());

        if (routeDefs.isEmpty()) {
            log.info("No routes to reconfigure: " + MiscUtil.identityToString(routeBuilder) + " in " + context.getName());
            return;
        }

        for (RouteDefinition routeDefinition : routeDefs) {
            String id = routeDefinition.getId();
            // A route without an id cannot be stopped by id; only its definition is removed.
            if (id != null) {
                log.info("Shutting down route {}", id);
                jrContext.stopRoute(id);
                context.removeRoute(id);
            }
            jrContext.getRouteDefinitions().remove(routeDefinition);
            ((JrRouteDefinition) routeDefinition).jrCleanup();
        }

        // Only after all old routes are removed, so the recreated ones do not clash with them.
        routeBuilder.reconfigure(context);
    }

    /**
     * Listener method for changed classes.
     * @param clazz the class that was changed
     */
    private void onClassReload(Class<?> clazz) {
        log.info("Receiving class event from " + clazz);
        String uri = endpoints.get(clazz);
        if (uri != null) {
            MonitorUtil.enter(SPRING_MUST_CHECK);
            try {
                Object value = jrContext.lookupByUri(uri);
                // A bean whose looked-up class differs has its endpoint removed, so it is rebuilt
                // on the next reload.
                if (!value.getClass().equals(clazz)) {
                    log.info("Class changed for uri " + uri
                            + " from " + clazz
                            + " to " + value.getClass());
                    jrContext.removeEndpointByUri(uri);
                    dirty = true;
                }
            } finally {
                MonitorUtil.exit(SPRING_MUST_CHECK);
            }
        } else {
            // Class is not an endpoint bean, such as a RouteBuilder, so routes are always rebuilt.
            dirty = true;
        }
    }

    /**
     * Support for tracking and reloading route builder classes.
     * @param builder can add endpoints or routes
     */
    public void onRoutesAdded(RoutesBuilder builder) {
        if (!(builder instanceof JrRouteBuilder)) {
            // not enhanced
            log.warn("Unsupported route builder {}", MiscUtil.identityToString(builder));
            return;
        }

        // add returns false for a builder seen before, so a listener is registered only once per
        // builder.
        if (routeBuilders.add((JrRouteBuilder) builder)) {
            log.info("Monitoring RouteBuilder {}", builder.getClass());
            monitoredClasses.add(builder.getClass());
            ReloaderFactory.getInstance().addClassReloadListener(builder.getClass(), cel.weak);
        }
    }

    /**
     * Support for processor endpoints holding bean instances.
     * @param uri endpoint uri
     * @param endpoint endpoint instance
     */
    public void onEndpointCreated(String uri, Endpoint endpoint) throws Exception {
        // check if endpoint is short circuit processor
        if (endpoint instanceof JrProcessorEndpoint) {
            JrProcessorEndpoint ep = (JrProcessorEndpoint) endpoint;

            // check if processor is bean processor
            Object processor = ep.getProcessor();
            if (processor instanceof BeanProcessor) {
                BeanProcessor bp = (BeanProcessor) processor;

                // check if processor holds bean instance
                Object bean = bp.getBean();
                // Only reloadable bean classes are tracked; the last URI put for a class wins.
                if (bean != null && ReloaderFactory.getInstance().isReloadableClass(bean.getClass())) {
                    log.info("Monitoring processor bean {}", bean.getClass());
                    endpoints.put(bean.getClass(), uri);
                    ReloaderFactory.getInstance().addClassReloadListener(bean.getClass(), cel.weak);
                }
            }
        }
    }

    private static <T> List<T> syncCopy(Collection<T> src) {
        synchronized (src) {
            return new ArrayList<T>(src);
        }
    }

    private Set<Class<?>> getAllMonitoredClasses() {
        Set<Class<?>> allMonitoredClasses = new HashSet<Class<?>>();
        allMonitoredClasses.addAll(syncCopy(monitoredClasses));
        allMonitoredClasses.addAll(syncCopy(endpoints.keySet()));
        return allMonitoredClasses;
    }

    /**
     * Helper method to determine if a Spring event is relevant to the Camel reload.
     * Marks the context dirty when it is. Used by {@link CamelSpringListener}.
     *
     * @param changedBeanClasses classes included in the spring event
     * @return true if the classes intersect with the classes known to be used in routes
     */
    boolean isRelevant(Set<Class<?>> changedBeanClasses) {
        // Any overlap marks the context dirty and stops the search.
        Set<Class<?>> monitoredClasses = getAllMonitoredClasses();
        for (Class<?> changedBeanClass : changedBeanClasses) {
            if (monitoredClasses.contains(changedBeanClass)) {
                dirty = true;
                return true;
            }
        }
        return false;
    }

    private static boolean hasSpring() {
        try {
            // Probes for the Spring integration class; any Throwable, including a linkage error,
            // means no Spring.
            Class.forName("org.springframework.beans.JrBeanReloader");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

}
