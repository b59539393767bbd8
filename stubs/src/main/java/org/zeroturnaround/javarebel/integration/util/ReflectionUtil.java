// Stand-in for the host's plug-in SDK.
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Method;

public class ReflectionUtil {
    /** Calls the named no-argument method, public or not, declared on the object's class or above. */
    public static Object invoke(Object target, String methodName) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == 0) {
                    m.setAccessible(true);
                    return m.invoke(target);
                }
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + methodName + "()");
    }
}
