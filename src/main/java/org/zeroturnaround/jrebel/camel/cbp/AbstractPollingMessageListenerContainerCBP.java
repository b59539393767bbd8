package org.zeroturnaround.jrebel.camel.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Class bytecode processor for {@link org.springframework.jms.listener.AbstractPollingMessageListenerContainer}.
 */
public class AbstractPollingMessageListenerContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

      // We will set DEFAULT_RECEIVE_TIMEOUT to non-final field
      CtField defaultReceiveTimeoutField = ctClass.getDeclaredField("DEFAULT_RECEIVE_TIMEOUT");
      // Clears FINAL so that the constructors below can assign the static field.
      defaultReceiveTimeoutField.setModifiers(defaultReceiveTimeoutField.getModifiers() & ~Modifier.FINAL);
      // Initialize both receiveTimeout and DEFAULT_RECEIVE_TIMEOUT in constructor
      for (CtConstructor ctConstructor : ctClass.getConstructors()) {
          // Only constructors that call super are changed, so the assignment runs once per
          // instance even when constructors chain through this(...).
          if (ctConstructor.callsSuper()) {
              // 15000 ms gives a 15-second receive timeout, set on both the instance and the
              // static default.
              ctConstructor.insertAfter("this.receiveTimeout = 15000L;DEFAULT_RECEIVE_TIMEOUT = 15000L;");
          }
      }
      // Do not allow changing the value of receiveTimeout
      ctClass.getDeclaredMethod("setReceiveTimeout").setBody("return;");

  }
}
