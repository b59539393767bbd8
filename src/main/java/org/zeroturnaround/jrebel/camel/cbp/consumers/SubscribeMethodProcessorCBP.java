/*
 * Makes the subscribe-method processor class implement JrMethodProcessor and keep a synchronized
 * map from each internal processor built by addMethod to the BeanInfo used for it. Two added
 * getters expose that map and the class's methods field. addMethod is rewritten to capture the
 * BeanInfo it constructs and the internal processor it creates. After the body runs, the code
 * builds a BeanInfo if none was captured, stores the pair, and asks JrProcessorHelper to remove
 * obsolete processors for the pojo and endpoint.
 */
package org.zeroturnaround.jrebel.camel.cbp.consumers;

import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.camel.JrMethodProcessor;

public class SubscribeMethodProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.apache.camel");
    cp.importPackage("org.apache.camel.impl");
    cp.importPackage("org.apache.camel.component");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.camel");
    cp.importPackage("org.zeroturnaround.jrebel.camel.JrMethodProcessor");
    cp.importPackage("org.apache.camel.component.bean");

    ctClass.addInterface(cp.get(JrMethodProcessor.class.getName()));
    // The raw Map is used because the Javassist compiler does not accept generics. The
    // synchronized wrapper makes each put and get atomic, but iterating over it still needs the
    // map's own lock.
    ctClass.addField(CtField.make("private final Map jrProcessorInfo = Collections.synchronizedMap(new HashMap());", ctClass));
    ctClass.addMethod(CtMethod.make("public Map jrGetProcessorInfo() { return jrProcessorInfo;}", ctClass));
    // Returns the live methods field itself, not a copy.
    ctClass.addMethod(CtMethod.make("public Map jrGetMethods() { return methods;}", ctClass));

    CtMethod addMethod = ctClass.getDeclaredMethod("addMethod");
    // These locals are shared by the expression edits and by the code inserted before and after
    // the body.
    addMethod.addLocalVariable("jrInfo", cp.get("org.apache.camel.component.bean.BeanInfo"));
    addMethod.addLocalVariable("jrInternal", cp.get("org.apache.camel.Processor"));
    addMethod.instrument(
            new ExprEditor() {
              public void edit(NewExpr e) throws CannotCompileException {
                if (e.getClassName().equals("org.apache.camel.component.bean.BeanInfo")) {
                  // Each capture keeps the constructed object as the expression's value and copies
                  // it into the local.
                  e.replace("$_ = $proceed($$);jrInfo = $_;");
                } else if (e.getClassName().equals("org.apache.camel.processor.CamelInternalProcessor")) {
                  e.replace("$_ = $proceed($$);jrInternal = $_;");
                }
              }

              public void edit(MethodCall m) throws CannotCompileException {
                // The result of addUnitOfWorkProcessorAdvice also fills jrInternal. If both
                // sources run, the later one overwrites the earlier one.
                if ("addUnitOfWorkProcessorAdvice".equals(m.getMethodName())) {
                  m.replace("$_ = $proceed($$);jrInternal = $_;");
                }
              }
            });
    // jrInfo is reset on every call, so a null value after the body means no BeanInfo was
    // constructed there.
    addMethod.insertBefore("jrInfo = null;");

    // the BeanInfo constructor signature differs between Camel versions
    String beanInfoCtor;
    // Picks the BeanInfo constructor form by checking whether a (CamelContext, Method) constructor
    // exists.
    if (JavassistUtil.hasDeclaredConstructor(cp, "org.apache.camel.component.bean.BeanInfo", new String[] {
            "org.apache.camel.CamelContext", Method.class.getName()
    })) {
      beanInfoCtor = "new BeanInfo(endpoint.getCamelContext(), method);";
    } else {
      // In Javassist source, # separates a class name from a static member, so this calls the
      // static helper to build the parameter mapping strategy.
      beanInfoCtor = "new BeanInfo(endpoint.getCamelContext(), method, org.apache.camel.component.bean.ParameterMappingStrategyHelper#createParameterMappingStrategy(endpoint.getCamelContext()), (BeanComponent) endpoint.getCamelContext().getComponent(\"bean\", BeanComponent.class));";
    }
    // insertAfter runs on normal return. If the body built no BeanInfo, a new one is created here
    // so that the stored entry pairs jrInternal with a BeanInfo for the method.
    addMethod.insertAfter("if (jrInfo == null) {" +
            "  jrInfo = " + beanInfoCtor +
            "}" +
            "jrProcessorInfo.put(jrInternal, jrInfo);" +
            "JrProcessorHelper.removeAllObsoleteProcessors(this, pojo, endpoint);");
  }

}
