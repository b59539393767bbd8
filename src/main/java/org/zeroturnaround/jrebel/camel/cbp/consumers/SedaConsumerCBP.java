/*
 * Adds two static helpers to a SEDA consumer class and makes doStart, doSuspend and doStop call
 * them before their own bodies. On each such call, the class scans every consumer of the same
 * endpoint. It stops each consumer that is still started and whose processor is either invalid or
 * a duplicate of this consumer's processor. Errors from the scan are logged, so the original
 * lifecycle body still runs.
 */
package org.zeroturnaround.jrebel.camel.cbp.consumers;

import java.util.Arrays;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class SedaConsumerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.apache.camel");
    cp.importPackage("org.apache.camel.component.seda");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.camel");

    // Generated as source text. A consumer is marked for stopping when its processor fails
    // isValid, or when it counts as a duplicate of self's processor.
    ctClass.addMethod(CtMethod.make("private static boolean shouldStop(SedaConsumer self, SedaConsumer other) {" +
            "  return !JrProcessorHelper.isValid(other.getProcessor())" +
            "       || JrProcessorHelper.areDuplicates(self.getProcessor(), other.getProcessor());" +
            "}", ctClass));

    // Only started consumers are tested, and each is logged before stop is called.
    ctClass.addMethod(CtMethod.make("private static void onConsumerStateChange(SedaConsumer self, SedaEndpoint endpoint) throws Exception {" +
            "  for (Iterator it = endpoint.getConsumers().iterator(); it.hasNext(); ) {" +
            "    SedaConsumer other = (SedaConsumer) it.next();" +
            "    if (other.isStarted() && shouldStop(self, other)) {" +
            "      LoggerFactory.getLogger(\"Camel\").info(\"shutting down \" + other);" +
            "      other.stop();" +
            "    }" +
            "  }" +
            "}", ctClass));

    // The endpoint is read directly when the class has a field named endpoint, and otherwise
    // through the getter. The chosen text is spliced into the inserted code.
    String getEndpoint = JavassistUtil.hasDeclaredField(ctClass, "endpoint") ? "endpoint" : "getEndpoint()";

    for (String methodName : Arrays.asList("doStart", "doSuspend", "doStop")) {
      CtMethod method = ctClass.getDeclaredMethod(methodName);
      // insertBefore places the scan ahead of the original body.
      method.insertBefore("try {" +
      "  onConsumerStateChange(this, " + getEndpoint + ");" +
      "} catch (Exception e) {" +
      "  LoggerFactory.getLogger(\"Camel\").error(\"failed to update SEDA consumers\", e);" +
      "}");
    }
  }

}
