/*
 * Changes doShutdown only when the Spring bean reloader class is in the pool, by rewrapping every
 * call named get inside it. During a bean-definition reload, an InterruptedException from the
 * first call is caught and the same call is made once more with the same arguments. If that second
 * call is interrupted too, the exception propagates. Outside a reload the call runs unchanged.
 */
package org.zeroturnaround.jrebel.camel.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/** 
 * Patches DefaultShutdownStrategy to wait once more for shutdown if interrupted while Spring bean definitions are reloading.
 */
public class DefaultShutdownStrategyCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
            throws Exception {
        // The injected source names the reloader class directly and could not compile without it,
        // so the class is left as loaded.
        if (!JavassistUtil.hasClass(cp, "org.springframework.beans.JrBeanReloader")) {
            return;
        }
        CtMethod m = ctClass.getDeclaredMethod("doShutdown");
        m.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                // The match is by name only, so every call named get in doShutdown is wrapped.
                // $proceed($$) repeats the original call with its original arguments.
                if ("get".equals(m.getMethodName())) {
                    m.replace("{"
                            + "  if (org.springframework.beans.JrBeanReloader.isReloadingBeanDefinitions()) {"
                            + "    try {"
                            + "      $_ = $proceed($$);"
                            + "    }"
                            + "    catch (InterruptedException e) {"
                            + "      $_ = $proceed($$);"
                            + "    }"
                            + "  }"
                            + "  else {"
                            + "    $_ = $proceed($$);"
                            + "  }"
                            + "}");
                }
            }
        });
    }
}
