// Stand-in for the host's Spring integration: keeps bean-event listeners and the flag that says
// bean definitions are being reloaded, and sends a bean-change event to the listeners.
package org.springframework.beans;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.spring.beans.BeanChangeEvent;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;

public class JrBeanReloader {
    private static final List<JrBeanEventListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile boolean reloadingBeanDefinitions;

    public static void addSpringBeanEventListener(JrBeanEventListener listener) {
        listeners.add(listener);
    }

    public static void removeSpringBeanEventListener(JrBeanEventListener listener) {
        listeners.remove(listener);
    }

    public static boolean isReloadingBeanDefinitions() {
        return reloadingBeanDefinitions;
    }

    public static void setReloadingBeanDefinitions(boolean reloading) {
        reloadingBeanDefinitions = reloading;
    }

    public static void fireBeansMayHaveChanged(BeanChangeEvent event) {
        for (JrBeanEventListener listener : listeners) {
            listener.beansMayHaveChanged(event);
        }
    }
}
