/*
 * Adds the JrRouteDefinition interface and a jrCleanup that sets input and custom id to null.
 * setInput is also instrumented so that calls to prepareSourceLocation inside it are dropped.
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
import org.zeroturnaround.jrebel.camel.JrRouteDefinition;

public class RouteDefinitionCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
            throws Exception {

        ctClass.addInterface(cp.get(JrRouteDefinition.class.getName()));

        // If jrCleanup fails to compile, an empty jrCleanup is added instead so the interface
        // method exists.
        try {
        final CtMethod m = CtMethod.make("public void jrCleanup() {"
                + "  setInput(null);"
                + "  setCustomId(null);"
                + "}", ctClass);
        ctClass.addMethod(m);
        // replace("") removes the call, and the rest of setInput runs as before; this also applies
        // to the setInput(null) call inside jrCleanup. A missing setInput throws a
        // NotFoundException, which is not caught here.
        ctClass.getDeclaredMethod("setInput").instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall mc) throws CannotCompileException {
                if ("prepareSourceLocation".equals(mc.getMethodName())) {
                    mc.replace("");
                }
            }
        });
        } catch (CannotCompileException e) {
            if (JavassistUtil.hasDeclaredMethod(ctClass, "jrCleanup")) {
                // only instrumenting setInput failed; the full jrCleanup stays
                return;
            }
            // This point is reached when jrCleanup itself failed to compile, so no method was
            // added yet.
            final CtMethod m = CtMethod.make("public void jrCleanup() {"
                    + "}", ctClass);
            ctClass.addMethod(m);
        }
    }

}
