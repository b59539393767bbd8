/*
 * Bridges Spring bean change events into Camel reloads. The wrapped listener asks CamelReloadUtil
 * whether any changed class is monitored and, if so, triggers a reload. register and unregister
 * add and remove that same listener instance.
 */
package org.zeroturnaround.jrebel.camel;

import java.lang.ref.WeakReference;

import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.spring.beans.BeanChangeEvent;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;

class CamelSpringListener {
    private static final Logger log = LoggerFactory.getLogger(CamelPlugin.PRODUCT_PREFIX);

    private final JrBeanEventListener listener;

    CamelSpringListener(final CamelReloadUtil reloader) {
        // Held weakly, so the listener does not keep the reloader reachable; once it is collected,
        // ref.get() returns null and events are ignored.
        final WeakReference<CamelReloadUtil> ref = new WeakReference<CamelReloadUtil>(reloader);
        listener =new JrBeanEventListener() {
            public void beansMayHaveChanged(BeanChangeEvent event) {
                CamelReloadUtil reloader = ref.get();
                try {
                    // isRelevant marks the reloader dirty as a side effect, and reload then acts
                    // on that flag; reload returns false when it is busy or the context has not
                    // started.
                    if (reloader!=null && reloader.isRelevant(event.classes) && reloader.reload()) {
                        log.info("reloaded by spring event");
                    }
                } catch (Exception e) {
                    log.error("failed to reload " + reloader, e);
                }
            }
        };
    }

    void register() {
        JrBeanReloader.addSpringBeanEventListener(listener);
    }

    void unregister() {
        JrBeanReloader.removeSpringBeanEventListener(listener);
    }
}
