/*
 * Rewrites Jetty's servlet handler so that registering a servlet for a path spec first drops any
 * existing mapping whose path specs are exactly that one spec, logging each step. The processor
 * checks that Jetty's ArrayUtil is visible and imports packages so the injected source compiles
 * with short names. It then prepends code to addServletWithMapping(ServletHolder, String), but
 * only when the handler keeps its mappings in an array field.
 */
package org.zeroturnaround.jrebel.camel.cbp.jetty;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ServletHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {

    // Skip when ArrayUtil can't be resolved, because the injected code calls
    // ArrayUtil.removeFromArray.
    if (!JavassistUtil.hasClass(cp, "org.eclipse.jetty.util.ArrayUtil")) return;
    cp.importPackage("org.eclipse.jetty.servlet");
    cp.importPackage("org.eclipse.jetty.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");

    CtMethod addServletWithMapping = JavassistUtil.getDeclaredMethod(ctClass,
        "addServletWithMapping",
        new String[] {"org.eclipse.jetty.servlet.ServletHolder", "java.lang.String"}
    );

    if (addServletWithMapping != null) {
      CtField _servletMappings = JavassistUtil.getDeclaredField(ctClass, "_servletMappings");
      // The injected code indexes and casts the field as an array, so other field types are left
      // alone.
      if (_servletMappings.getType().isArray()) {
        // Arrays.equals compares against a one-element array, so pathSpec "/a" removes a mapping
        // with specs {"/a"} but keeps one with {"/a","/b"}.
        addServletWithMapping.insertBefore(
            // fields to use:
            // ServletHolder servlet
            // String pathSpec
            // ServletMapping[] _servletMappings
            // '$1' = servlet
            // '$2' = pathSpec

            "LoggerFactory.getLogger(\"Camel\").info(\"Adding new servlet: {} with path spec: {}\", $1, $2);" +
            "if (this._servletMappings != null) {" +
            "  for (int i = 0; i < this._servletMappings.length; i++) {" +
            "    if (Arrays.equals(this._servletMappings[i].getPathSpecs(), new String[] {$2})) {" +
            "     LoggerFactory.getLogger(\"Camel\").info(\"Removing existing servlet: {}\", this._servletMappings[i]);" +
            "     this._servletMappings = (ServletMapping[]) ArrayUtil.removeFromArray(this._servletMappings, this._servletMappings[i]);" +
            "    }" +
            "  }" +
            "}"
        );
      }
    }

  }

}
