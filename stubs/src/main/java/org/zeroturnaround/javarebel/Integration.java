// Stand-in for the host's plug-in SDK: keeps the class processors that HostAgent applies.
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Integration {
    private final Map<String, List<ClassBytecodeProcessor>> processors = new ConcurrentHashMap<>();
    private final ThreadLocal<SecurityManager> suspended = new ThreadLocal<>();

    public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
        processors.computeIfAbsent(className, k -> new CopyOnWriteArrayList<>()).add(processor);
    }

    public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor) {
        for (String className : classNames) {
            addIntegrationProcessor(cl, className, processor);
        }
    }

    List<ClassBytecodeProcessor> getProcessors(String className) {
        return processors.get(className);
    }

    @SuppressWarnings("removal")
    public void disableSecurityManager() {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            suspended.set(sm);
            System.setSecurityManager(null);
        }
    }

    @SuppressWarnings("removal")
    public void enableSecurityManager() {
        SecurityManager sm = suspended.get();
        if (sm != null) {
            suspended.remove();
            System.setSecurityManager(sm);
        }
    }
}
