// Stand-in for the host's plug-in SDK: a class event listener with a priority, and `weak`, a
// listener to hand to the host that holds this one only weakly.
package org.zeroturnaround.javarebel.integration.generic;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.ClassEventListener;

public abstract class ClassEventListenerAdapter implements ClassEventListener {
    private final int priority;

    public final ClassEventListener weak = new ClassEventListener() {
        private final WeakReference<ClassEventListener> ref = new WeakReference<>(ClassEventListenerAdapter.this);

        public void onClassEvent(int eventType, Class<?> clazz) {
            ClassEventListener listener = ref.get();
            if (listener != null) {
                listener.onClassEvent(eventType, clazz);
            }
        }

        public int priority() {
            return priority;
        }
    };

    public ClassEventListenerAdapter(int priority) {
        this.priority = priority;
    }

    public int priority() {
        return priority;
    }
}
