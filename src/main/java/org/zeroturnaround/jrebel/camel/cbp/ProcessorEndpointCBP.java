/*
 * Makes the processor endpoint class implement JrProcessorEndpoint and compiles, against it, a
 * private getProcessor that returns the class's processor field.
 */
package org.zeroturnaround.jrebel.camel.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.camel.JrProcessorEndpoint;

public class ProcessorEndpointCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
            throws Exception {
        // The import lets the getter source name Processor without its package.
        cp.importPackage("org.apache.camel");

        ctClass.addInterface(cp.get(JrProcessorEndpoint.class.getName()));

        CtMethod.make("private Processor getProcessor() {"
                + "  return processor;"
                + "}", ctClass);
    }

}
