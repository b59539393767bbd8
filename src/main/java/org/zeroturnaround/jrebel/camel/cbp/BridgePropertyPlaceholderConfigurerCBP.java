/*
 * Uses Javassist to rewrite a class's bytecode so that its setParser method returns at once when
 * passed the object itself. Classes that declare no setParser are left unchanged.
 */
package org.zeroturnaround.jrebel.camel.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class BridgePropertyPlaceholderConfigurerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The check comes first because Javassist's getDeclaredMethod throws NotFoundException when
    // the method is absent.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "setParser")) {
      // $1 is Javassist's name for the first parameter. The guard is inserted before the existing
      // body, so that body is skipped when an instance is given itself.
      ctClass.getDeclaredMethod("setParser").insertBefore("if ($1 == this) return;");
    }
  }

}
