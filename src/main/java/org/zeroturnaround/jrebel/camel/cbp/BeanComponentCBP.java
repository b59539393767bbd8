/*
 * Makes the bean component drop its cached bean infos after classes reload. getBeanInfoFromCache
 * first asks ReloadedClassCollector for reloaded classes tied to this instance, and clears the
 * cache field if any are reported.
 */
package org.zeroturnaround.jrebel.camel.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class BeanComponentCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

        if (!JavassistUtil.hasDeclaredMethod(ctClass, "getBeanInfoFromCache")) {
            return;
        }

        cp.importPackage("org.zeroturnaround.javarebel.reloadinfo");

        String cacheFieldName = "cache";
        // The cache field is called beanInfoCache where it exists and cache otherwise, so the
        // injected source compiles against either field layout.
        if (JavassistUtil.hasDeclaredField(ctClass, "beanInfoCache")) {
            cacheFieldName = "beanInfoCache";
        }

        ctClass.getDeclaredMethod("getBeanInfoFromCache").insertBefore(
            "if (ReloadedClassCollector.getReloadedClasses(this).size() != 0) {" +
            "  " + cacheFieldName + ".clear();" +
            "}");

        for (CtConstructor ctConstructor : ctClass.getConstructors()) {
            // Only constructors that call super get the call, so a constructor chaining through
            // this(...) does not make it twice for one instance.
            if (ctConstructor.callsSuper()) {
                ctConstructor.insertAfter("ReloadedClassCollector.getReloadedClasses(this);");
            }
        }
    }
}
