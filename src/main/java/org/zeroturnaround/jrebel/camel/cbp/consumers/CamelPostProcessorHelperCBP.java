/*
 * Rewrites subscribeMethod in the loaded class so that the consumer processors it builds are
 * tracked through JrProcessorHelper. Which rewrite applies depends on whether the class declares
 * getConsumerProcessor. When it does, a first pass copies the processor returned by
 * getConsumerProcessor into an added local. A second pass reads that local just before the second
 * addMethod call to remove duplicate processors for the same bean and method. Otherwise each
 * createConsumerProcessor result is registered together with its first two arguments.
 */
package org.zeroturnaround.jrebel.camel.cbp.consumers;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CamelPostProcessorHelperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("org.apache.camel");
    cp.importPackage("org.apache.camel.component.bean");
    cp.importPackage("org.apache.camel.impl");
    cp.importPackage("org.apache.camel.processor");
    cp.importPackage("org.apache.camel.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.camel");
    cp.importPackage("org.zeroturnaround.jrebel.camel.JrMethodProcessor");
    cp.importPackage("java.lang.reflect");

    boolean isCamel2220 = JavassistUtil.hasDeclaredMethod(ctClass, "getConsumerProcessor");

    CtMethod subscribeMethod = ctClass.getDeclaredMethod("subscribeMethod");
    if (isCamel2220) {
      // The local is declared on the method itself, so the value written in the first instrument
      // pass is visible to the code inserted by the second pass.
      subscribeMethod.addLocalVariable("jrSubscribeProcessor", cp.get("org.zeroturnaround.jrebel.camel.JrMethodProcessor"));
      subscribeMethod.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getConsumerProcessor".equals(m.getMethodName())) {
            // $proceed($$) keeps the original call with its arguments, and $_ keeps its result as
            // the expression's value, so the method behaves as before apart from the extra copy.
            m.replace("$_ = $proceed($$);" +
                    "jrSubscribeProcessor = $_;");
          }
        }
      });
      subscribeMethod.instrument(new ExprEditor() {
        // The counter belongs to this editor instance, so it counts addMethod call sites within
        // this single pass in the order the editor visits them.
        private int addMethodCalls = 0;

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("addMethod".equals(m.getMethodName())) {
            // For example, with three addMethod call sites the counts run 1, 2 and 3, and only the
            // site at count 2 is replaced.
            ++addMethodCalls;
            // only the second addMethod call site is instrumented
            if (addMethodCalls == 2) {
              // The cleanup runs before the original call, which is then made with unchanged
              // arguments.
              m.replace("JrProcessorHelper.removeDuplicateProcessors(jrSubscribeProcessor, bean, method);" +
                      "$proceed($$);");
            }
          }
        }
      });
    } else {
      subscribeMethod.instrument(
          new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
              if ("createConsumerProcessor".equals(m.getMethodName())) {
                // $1 and $2 are the first two arguments of createConsumerProcessor. They are
                // stored with the processor it returned.
                m.replace(
                    "$_ = $proceed($$);" +
                    "JrProcessorHelper.registerProcessor($_, new JrProcessorHelper$BeanProcessorInfo($1, $2));");
              }
            }
          }
      );
    }
  }

}
