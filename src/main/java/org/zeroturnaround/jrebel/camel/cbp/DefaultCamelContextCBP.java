/*
 * Turns DefaultCamelContext into a JrCamelContext driven by a CamelReloadUtil held in an added
 * field. start, stop, addRoutes and createEndpoint are hooked to notify that reloader, and methods
 * the interface requires are added where the class lacks them. Contexts without an endpoints field
 * are left untouched. The lookupByUri body depends on whether Registry offers lookupByName, and
 * getCachingPolicy keys cached bytecode on that same flag, so a result built for one registry
 * shape is not reused for the other.
 */
package org.zeroturnaround.jrebel.camel.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.camel.CamelReloadUtil;
import org.zeroturnaround.jrebel.camel.JrCamelContext;

public class DefaultCamelContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

        if (!JavassistUtil.hasDeclaredField(ctClass, "endpoints")) {
            return;
        }
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.jrebel.camel.CamelReloadUtil");

        // Each context instance gets its own reloader, constructed with the context itself.
        ctClass.addField(CtField.make("private final CamelReloadUtil reloader = new CamelReloadUtil(this);", ctClass));
        ctClass.addInterface(cp.get(JrCamelContext.class.getName()));
        ctClass.addMethod(CtMethod.make(
            // clean dead endpoints on reload:
            "public void removeEndpointByUri(String uri) {" +
            "  endpoints.remove(getEndpointKey(uri));" +
            "}"
            , ctClass));

        // looks up registry entries by name, using lookupByName where the registry has it:
        CtClass registry = cp.getOrNull("org.apache.camel.spi.Registry");
        // When Registry is missing from the class pool or lacks lookupByName, the generated
        // lookupByUri falls back to lookup(uri).
        if (registry != null
            && JavassistUtil.hasMethod(registry, "lookupByName")) {

            ctClass.addMethod(CtMethod.make(
                    "public Object lookupByUri(String uri) {" +
                    "  return getRegistry().lookupByName(uri);" +
                    "}"
                    , ctClass));

        } else {

                ctClass.addMethod(CtMethod.make(
                        "public Object lookupByUri(String uri) {" +
                        "  return getRegistry().lookup(uri);" +
                        "}"
                        , ctClass));
        }

        // Notify the reloader when the context has started
        ctClass.getDeclaredMethod("start").insertAfter("reloader.onStart();");

        // Notify the reloader before the context stops
        CtMethod stop = JavassistUtil.getDeclaredMethod(ctClass, "stop");
        // When stop is only inherited there is no body here to instrument, so an override calling
        // super.stop() is added first; the onStop hook then runs before the context stops.
        if (stop == null) {
            // stop() is inherited; override it to delegate to super
            stop = CtNewMethod.make(
                "public void stop() throws Exception {" +
                "  super.stop();"+
                "}", ctClass);
            ctClass.addMethod(stop);
        }
        stop.insertBefore("reloader.onStop();");

        // Notify the reloader of added routes
        ctClass.getDeclaredMethod("addRoutes").insertBefore("reloader.onRoutesAdded($1);");

        // Notify the reloader of created endpoints
        ctClass.getDeclaredMethod("createEndpoint").insertAfter("reloader.onEndpointCreated($1, $_);");

        // JrCamelContext requires stopRoute(String); when the class does not declare it, one is
        // added that goes through getRouteController().
        if (JavassistUtil.getDeclaredMethod(ctClass, "stopRoute", new Class[] { String.class }) == null) {
            ctClass.addMethod(CtNewMethod.make(
                "public void stopRoute(String routeId) {" +
                "  getRouteController().stopRoute(routeId);" +
                "}", ctClass));
        }

        CtMethod setTracer = JavassistUtil.getDeclaredMethod(ctClass, "setTracer");
        // Inside setTracer, each isStartingOrStarted() call still runs, but a true result is
        // turned into false while the CamelReloadUtil.SPRING_MUST_CHECK monitor key is active, so
        // setTracer then sees the context as not started.
        if (setTracer != null) {
          // In setTracer, treat the context as not started while the Spring check is active
          setTracer.instrument(new ExprEditor() {
              @Override
              public void edit(MethodCall m) throws CannotCompileException {
                  if ("isStartingOrStarted".equals(m.getMethodName())) {
                      m.replace("$_ = $proceed($$);" +
                                "if ($_ && MonitorUtil.isActive(\"" + CamelReloadUtil.SPRING_MUST_CHECK + "\")) {" +
                                "  $_ = false;" +
                                "}");
                  }
              }
          });
        }

    }

    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        // The flag is the same lookupByName check that chose the lookupByUri body in process.
        return CachingPolicy.keyOnFlags(JavassistUtil.hasDeclaredMethod(cp, "org.apache.camel.spi.Registry", "lookupByName"));
    }

}
