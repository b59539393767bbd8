/*
 * Instruments Camel's BeanInfo so its introspected operations are rebuilt after the bean's classes
 * reload. It adds a jrClearState that replaces the operation collections with empty ones. It adds
 * a jrReintrospect that clears and reruns introspect. It also adds a check at the start of every
 * public instance method that calls jrReintrospect when ReloadedClassCollector reports reloaded
 * classes for this instance. The three steps must run in this order because each generated source
 * calls the method added before it, and Javassist compiles that source as it is added.
 */
package org.zeroturnaround.jrebel.camel.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Reintrospects BeanInfo whenever a public method is called
 * and the bean's classes have been reloaded.
 */
public class BeanInfoCBP extends CacheAwareJavassistClassBytecodeProcessor {

    private static Logger log = LoggerFactory.getLogger("Camel");

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

        // These imports let the injected source strings use short names such as HashMap, Method,
        // MonitorUtil and ReloadedClassCollector.
        cp.importPackage("java.util");
        cp.importPackage("java.lang.reflect");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.javarebel.reloadinfo");
        
        // add fields required by class:
        ctClass.addField(CtField.make("private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();", ctClass));
        // _log is an instance field for the injected reintrospection message, while the static log
        // field in this processor only traces the instrumentation itself.
        ctClass.addField(CtField.make("private final Logger _log = " + LoggerFactory.class.getName() + ".getLogger(\"Camel\");", ctClass));

        for (CtConstructor ctor : ctClass.getConstructors()) {
            // Constructors delegating through this(...) are skipped, so each new instance makes
            // this collector call once, at construction.
            if (ctor.callsSuper()) {
                ctor.insertAfter("ReloadedClassCollector.getReloadedClasses(this);");
            }
        }

        implementClearState(ctClass);
        implementIntrospection(ctClass);
        reloadClassInPublicMethods(ctClass);

    }

    /**
     * Adds code which refreshes the introspection infos whenever a public method is run
     */
    private void reloadClassInPublicMethods(CtClass ctClass) throws CannotCompileException {
        final String BEAN_INFO_CHECK = "BEAN_INFO_CHECK";
        // Only public instance methods are wrapped; the generated jrClearState and jrReintrospect
        // are private, so they are never wrapped themselves.
        for (CtMethod method : ctClass.getDeclaredMethods()) {
            int modifiers = method.getModifiers();
            if (Modifier.isPublic(modifiers)
                && !Modifier.isStatic(modifiers)) {
                log.trace("Inserting reloading trigger before {}", method.getLongName());
                // checkReload is true only when BEAN_INFO_CHECK is not already active, so a public
                // method reached from inside another wrapped method, such as during introspect,
                // skips the check instead of reintrospecting again. The check runs under the
                // BeanInfo's own lock, so two callers do not clear and rebuild the collections at
                // once.
                method.insertBefore("boolean checkReload = !MonitorUtil.isActive(\"" + BEAN_INFO_CHECK + "\");" +
                                    "MonitorUtil.enter(\"" + BEAN_INFO_CHECK + "\");" +
                                    "synchronized (this) {" +
                                    "  if (checkReload) {" +
                                    "    if (ReloadedClassCollector.getReloadedClasses(this).size() != 0) {" +
                                    "       _log.info(\"BeanInfo#introspect {}\", getType());" +
                                    "      jrReintrospect();" +
                                    "    }" +
                                    "  }" +
                                    "}");
                // The second argument makes this exit run as a finally block, so the key is also
                // exited when the method throws.
                method.insertAfter("MonitorUtil.exit(\"" + BEAN_INFO_CHECK + "\");", true);
            }
        }
    }

    /**
     * Marks the mutable operation collections of BeanInfo volatile and adds
     * jrClearState(), which resets them to empty collections.
     */
    private void implementClearState(CtClass ctClass) throws CannotCompileException, NotFoundException {

        // Volatile lets threads reading these fields without the lock see the fresh collections
        // that jrClearState assigns.
        setVolatile(ctClass.getDeclaredField("operations"));
        setVolatile(ctClass.getDeclaredField("operationsWithBody"));
        setVolatile(ctClass.getDeclaredField("operationsWithCustomAnnotation"));
        setVolatile(ctClass.getDeclaredField("operationsWithHandlerAnnotation"));
        setVolatile(ctClass.getDeclaredField("methodMap"));

        // The presence of operationsWithNoBody decides which jrClearState body is generated, since
        // the compiled source may name only fields the class really has.
        if (hasOperationsWithNoBody(ctClass)) {
            setVolatile(ctClass.getDeclaredField("operationsWithNoBody"));
            implementClearState211(ctClass);
        } else {
            implementClearState28(ctClass);
        }

    }

    private boolean hasOperationsWithNoBody(CtClass ctClass) {
        try {
            ctClass.getDeclaredField("operationsWithNoBody");
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }

    private void implementClearState211(CtClass ctClass) throws CannotCompileException {
        ctClass.addMethod(CtMethod.make("private void jrClearState() {" +
                                        "  operations = new HashMap();" +
                                        "  operationsWithBody = new ArrayList();" +
                                        "  operationsWithNoBody = new ArrayList();" +
                                        "  operationsWithCustomAnnotation = new ArrayList();" +
                                        "  operationsWithHandlerAnnotation = new ArrayList();" +
                                        "  methodMap = new HashMap();" +
                                        "}",
                                        ctClass));
    }

    private void implementClearState28(CtClass ctClass) throws CannotCompileException {
        ctClass.addMethod(CtMethod.make("private void jrClearState() {" +
                                        "  operations = new HashMap();" +
                                        "  operationsWithBody = new ArrayList();" +
                                        "  operationsWithCustomAnnotation = new ArrayList();" +
                                        "  operationsWithHandlerAnnotation = new ArrayList();" +
                                        "  methodMap = new HashMap();" +
                                        "}",
                                        ctClass));
    }

    /**
     * Adds jrReintrospect(), which uses the explicit method when the
     * BeanInfo constructors accept one.
     */
    private void implementIntrospection(CtClass ctClass) throws CannotCompileException {

        if (supportsExplicitMethod(ctClass)) {

            introspectWithExplicitMethod(ctClass);

        } else {

            introspectSimple(ctClass);

        }

    }

    private boolean supportsExplicitMethod(CtClass ctClass) {
        for (CtConstructor ctor : ctClass.getConstructors()) {
            // The JVM descriptor of such a constructor contains Ljava/lang/reflect/Method; among
            // its parameter types.
            if (ctor.getSignature().contains("Ljava/lang/reflect/Method;")) {
                return true;
            }
        }
        return false;
    }

    private void introspectWithExplicitMethod(CtClass ctClass) throws CannotCompileException {

        ctClass.addField(CtField.make("private Method _explicitMethod;", ctClass));

        for (CtConstructor ctor : ctClass.getConstructors()) {
            if (ctor.callsSuper()) {
                // this is for constructors taking an explicit Method
                if (ctor.getSignature().contains("Ljava/lang/reflect/Method;")) {

                    // Keeps the constructor's explicitMethod argument so a later reintrospection
                    // repeats the same restricted introspection; when it is null, jrReintrospect
                    // introspects the whole type instead.
                    ctor.insertAfter("_explicitMethod = explicitMethod;");

                }
            }
        }

        ctClass.addMethod(CtMethod.make("private void jrReintrospect() {" +
                                        "  jrClearState();" +
                                        "  if (_explicitMethod != null) {" +
                                        "    introspect(getType(), _explicitMethod);" +
                                        "  }" +
                                        "  else {" +
                                        "    introspect(getType());" +
                                        "  }" +
                                        "}",
                                        ctClass));
    }

    private void introspectSimple(CtClass ctClass) throws CannotCompileException {
        ctClass.addMethod(CtMethod.make("private void jrReintrospect() {" +
                                        "  jrClearState();" +
                                        "  introspect(getType());" +
                                        "}",
                                        ctClass));
    }

    private static void setVolatile(CtField field) {
        // OR-ing keeps the field's existing modifiers, such as its access level, and adds volatile
        // on top.
        field.setModifiers(Modifier.VOLATILE | field.getModifiers());
    }

}
