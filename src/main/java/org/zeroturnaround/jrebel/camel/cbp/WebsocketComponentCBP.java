/*
 * Stops addServlet from reusing a servlet whose consumer has stopped. An added isStaleServlet
 * tests for that case. In every addServlet overload, each get call that comes after a
 * createPathSpec call has its result replaced by null when the servlet is stale, after a log line.
 */
package org.zeroturnaround.jrebel.camel.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebsocketComponentCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
            throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.jrebel.camel");
        cp.importPackage("org.apache.camel.component.websocket");
        
        // Static logger for the injected addServlet code; LoggerFactory resolves through the
        // imported javarebel package.
        ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Camel\");", ctClass));

        implementRecreationOfStaleServlets(ctClass);
    }

    private void implementRecreationOfStaleServlets(CtClass ctClass) throws CannotCompileException, NotFoundException {
        // Returns false for a null servlet or one without a consumer, so only a servlet with a
        // stopped consumer counts as stale.
        ctClass.addMethod(CtNewMethod.make("private boolean isStaleServlet(WebsocketComponentServlet servlet) {"
                + "  return servlet != null && servlet.getConsumer() != null && servlet.getConsumer().isStopped();"
                + "}", ctClass));
        for (CtMethod addServlet : ctClass.getDeclaredMethods("addServlet")) {
            patchAddServlet(addServlet);
        }
    }
    
    private void patchAddServlet(CtMethod addServlet) throws CannotCompileException {
        addServlet.instrument(new ExprEditor() {
            // Calls are visited in bytecode order, so this flag turns true at the first
            // createPathSpec and stays true for the rest of the method. Each overload gets a new
            // editor, so the flag starts false for each method. For example, with createPathSpec
            // followed by get, the get matches, while a get before createPathSpec does not.
            boolean passCreatePathSpec = false;

            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if ("createPathSpec".equals(m.getMethodName())) {
                    passCreatePathSpec = true;
                } else if ("get".equals(m.getMethodName()) && passCreatePathSpec) {
                    // The result is cast to WebsocketComponentServlet, so the matched get must
                    // return one. Returning null makes the code after it see no existing servlet.
                    m.replace("{"
                            + "  $_ = $proceed($$);"
                            + "  WebsocketComponentServlet servlet = (WebsocketComponentServlet) $_;"
                            + "  if (isStaleServlet(servlet)) {"
                            + "    jrLogger.info(\"Recreating servlet with stopped consumer: {}\", servlet);"
                            + "    $_ = null;"
                            + "  }"
                            + "}");
                }
            }});
    }
}
