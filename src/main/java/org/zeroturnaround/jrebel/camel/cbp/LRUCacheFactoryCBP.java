/*
 * Marks every overload of the three LRU cache factory methods synchronized, so concurrent calls to
 * any one of them run one at a time.
 */
package org.zeroturnaround.jrebel.camel.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class LRUCacheFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
            throws Exception {
        synchronizeMethods(ctClass, "newLRUCache");
        synchronizeMethods(ctClass, "newLRUSoftCache");
        synchronizeMethods(ctClass, "newLRUWeakCache");
    }

    /**
     * ORs the flag into the existing modifiers, so visibility and static stay as they were. A
     * static method then locks on the class object, an instance method on the instance.
     */
    private void synchronizeMethods(CtClass ctClass, String methodName) throws NotFoundException {
        for (CtMethod method : ctClass.getDeclaredMethods(methodName)) {
            method.setModifiers(method.getModifiers() | java.lang.reflect.Modifier.SYNCHRONIZED);
        }
    }
}
