/*
 * Rewrites two listener-setup-failure hooks of the loaded container class. The recovery method's
 * whole body becomes a single info log, so none of its own steps run. The handler keeps its
 * original logic and only logs the failure and its cause ($1) first.
 */
package org.zeroturnaround.jrebel.camel.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/** Logs camel listener setup failures instead of recovering from them */
public class DefaultMessageListenerContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
            throws Exception {
        // The import lets the injected source name LoggerFactory without its package.
        cp.importPackage("org.zeroturnaround.javarebel");
        CtMethod m = ctClass.getDeclaredMethod("recoverAfterListenerSetupFailure");
        m.setBody("{"
                + "  LoggerFactory.getLogger(\"Camel\").info(\"Ignore listener setup failure.\");"
                + "}");
        m = ctClass.getDeclaredMethod("handleListenerSetupFailure");
        m.insertBefore("{"
                + "  LoggerFactory.getLogger(\"Camel\").info(\"Intercepted a camel issue: \" + $1, $1);"
                + "}");
    }
}
