/*
 * Makes loadResourceAsStream return streams that carry the URL they were read from, by rewriting
 * calls inside it by name. A getResourceAsStream result is decorated with the URL that getResource
 * gives for the same target and arguments. A URL returned by loadResourceAsURL is kept in the
 * added local jrURL, and a later openStream result in the same invocation is decorated with it.
 */
package org.zeroturnaround.jrebel.camel.cbp;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.InputStreamDecorator;

/** 
 * Decorates the streams returned by loadResourceAsStream with their resource URLs
 */
public class ObjectHelperCBP extends CacheAwareJavassistClassBytecodeProcessor {
    
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage(URL.class.getName());
        cp.importPackage(InputStreamDecorator.class.getName());
        CtMethod m = loadResourceAsStream(cp, ctClass);
        // The local must exist before instrument runs, because the replacement code compiled there
        // assigns and reads jrURL.
        m.addLocalVariable("jrURL", cp.get("java.net.URL"));
        m.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if ("getResourceAsStream".equals(m.getMethodName())) {
                    // Only a non-null stream is decorated; a null result passes through as it is.
                    m.replace("{" +
                            "  $_ = $proceed($$);" +
                            "  if ($_ != null) {" +
                            "    URL resourceURL = $0.getResource($$);" +
                            "    $_ = InputStreamDecorator.decorateReloadStream($_, resourceURL);" +
                            "  }" +
                            "}");
                } else if ("loadResourceAsURL".equals(m.getMethodName())) {
                    m.replace("$_ = $proceed($$);" +
                            "jrURL = $_;");
                } else if ("openStream".equals(m.getMethodName())) {
                    // When jrURL is null, the stream is returned undecorated.
                    m.replace("$_ = $proceed($$);" + 
                            "if ($_ != null && jrURL != null) {" +
                                    "  $_ = InputStreamDecorator.decorateReloadStream($_, jrURL);" +
                            "}");
                }
            }
        });
    }

    /**
     * Prefers the (String, ClassLoader) overload. If that signature is missing, it falls back to a
     * lookup by name alone, and a NotFoundException from that lookup propagates to process.
     */
    private CtMethod loadResourceAsStream(ClassPool cp, CtClass ctClass) throws NotFoundException {
        try {
            return ctClass.getDeclaredMethod("loadResourceAsStream", cp.get(new String[] { String.class.getName(), ClassLoader.class.getName() }));
        }
        catch (NotFoundException e) {
        }
        return ctClass.getDeclaredMethod("loadResourceAsStream");
    }

}
