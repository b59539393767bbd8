// Stand-in for the host's plug-in SDK: told when a class is reloaded.
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
    int EVENT_RELOADED = 1;

    void onClassEvent(int eventType, Class<?> clazz);

    int priority();
}
