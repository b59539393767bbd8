// Stand-in for the host's Spring integration: the classes of beans that may have changed.
package org.zeroturnaround.javarebel.spring.beans;

import java.util.Set;

public class BeanChangeEvent {
    public final Set<Class<?>> classes;

    public BeanChangeEvent(Set<Class<?>> classes) {
        this.classes = classes;
    }
}
