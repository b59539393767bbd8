/*
 * Lets a route builder rebuild its routes into a context through the reconfigure method of the
 * added JrRouteBuilder interface. reconfigure clears the route and rest collections and calls
 * addRoutesToCamelContext again. That method is split in two: its original body moves to
 * __addRoutesToCamelContext, and a guard keyed on CamelReloadMonitor wraps it.
 */
package org.zeroturnaround.jrebel.camel.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.camel.CamelReloadMonitor;
import org.zeroturnaround.jrebel.camel.JrRouteBuilder;

public class RouteBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
            throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.apache.camel.impl.DefaultCamelContext");
        cp.importPackage("org.apache.camel.CamelContext");

        ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Camel\");", ctClass));

        // Removing final from routeCollection lets the reconfigure body assign a fresh
        // RoutesDefinition to it.
        JavassistUtil.removeFinalModifer(ctClass, "routeCollection");
        
        ctClass.addInterface(cp.get(JrRouteBuilder.class.getName()));

        // compareAndSet(true, false) lets a single caller proceed while initialized is true; when
        // it is already false, reconfigure does nothing.
        CtMethod m = CtMethod.make("public void reconfigure(org.apache.camel.CamelContext context) {" +
                "  if (initialized.compareAndSet(true, false)) {" +
                "    routeCollection = new org.apache.camel.model.RoutesDefinition();"
                    + resetRestCollectionIfNeeded(ctClass)
                + "    addRoutesToCamelContext(context);" +
                "  }" +
                "}", ctClass);
        ctClass.addMethod(m);

        CtMethod addRoutesToCamelContext = ctClass.getDeclaredMethod("addRoutesToCamelContext");
        // The copy must be taken before setBody below. Taken afterwards, it would contain the
        // guard, which calls __addRoutesToCamelContext itself.
        CtMethod copyMethod = CtNewMethod.copy(addRoutesToCamelContext, "__addRoutesToCamelContext", ctClass, null);
        ctClass.addMethod(copyMethod);

        // A call made while isActive is true for that context returns without adding routes. exit
        // runs in finally, so it is reached even when the route build throws.
        addRoutesToCamelContext.setBody("if (" + CamelReloadMonitor.class.getName() + ".isActive($1)) {"
                + "  return;"
                + "} else {"
                + "  try {"
                + "    " + CamelReloadMonitor.class.getName() + ".enter($1);"
                + "    __addRoutesToCamelContext($1);"
                + "  }"
                + "  finally {"
                + "    " + CamelReloadMonitor.class.getName() + ".exit($1);"
                + "  }"
                + "}");
    }


    /**
     * Returns a source fragment spliced into reconfigure, or an empty string when the class has no
     * restCollection field, so the body compiles either way.
     */
    private String resetRestCollectionIfNeeded(CtClass ctClass) {
        if (JavassistUtil.hasDeclaredField(ctClass, "restCollection"))
            return "      restCollection = new org.apache.camel.model.rest.RestsDefinition();";
        return "";
    }
}
