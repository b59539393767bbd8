/*
 * Rewrites ActiveMQMessageConsumer.dequeue so that a JMSException thrown by it is logged at info
 * level and turned into a null result instead of propagating. Classes without a declared dequeue
 * are left unchanged.
 */
package org.zeroturnaround.jrebel.camel.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Class bytecode processor for {@link org.apache.activemq.ActiveMQMessageConsumer}.
 */
public class ActiveMQMessageConsumerCBP extends CacheAwareJavassistClassBytecodeProcessor {

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

        CtMethod dequeue = JavassistUtil.getDeclaredMethod(ctClass, "dequeue");
        if (dequeue == null) {
            return;
        }

        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("javax.jms.JMSException");

        // The original body survives as jrDequeue, and the new dequeue body calls it with all of
        // its own arguments via $$; the imports above make LoggerFactory and JMSException
        // resolvable in that source.
        ctClass.addMethod(CtNewMethod.copy(dequeue, "jrDequeue", ctClass, null));
        dequeue.setBody("try {" +
                        "  return jrDequeue($$);" +
                        "} catch (JMSException e) {" +
                        "  LoggerFactory.getLogger(\"Camel\").info(\"ActiveMQ message queue shut down\", e);" +
                        "  return null;" +
                        "}");
    }
}
