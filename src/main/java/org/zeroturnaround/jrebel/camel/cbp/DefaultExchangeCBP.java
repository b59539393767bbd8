package org.zeroturnaround.jrebel.camel.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

// after constructing a new DefaultExchange, start a check of the passed CamelContext that reloads it if its routes have changed.
public class DefaultExchangeCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {

    //obtain the DefaultExchange(context, pattern) constructor, and add our code to reload the context if necessary
    CtConstructor constructor = ctClass.getConstructor("(Lorg/apache/camel/CamelContext;Lorg/apache/camel/ExchangePattern;)V");

    // The code runs after the constructor body, and each matching exchange starts its own thread,
    // so the reload check runs off the creating thread.
    constructor.insertAfter("{" +
      "  if (context instanceof org.zeroturnaround.jrebel.camel.cbp.JrCamelContext) {" +
      "    new Thread(new org.zeroturnaround.jrebel.camel.JrCamelContextReloader(context)).start();" +
      "  }" +
    "}");
  }
}
