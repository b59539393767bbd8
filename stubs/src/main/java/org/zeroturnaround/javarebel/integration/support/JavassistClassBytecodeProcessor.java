// Stand-in for the host's plug-in SDK: a class processor written with Javassist. The pool sees
// the loading class loader's classes.
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

    public byte[] process(ClassLoader cl, String className, byte[] bytecode) throws Exception {
        ClassPool cp = new ClassPool(true);
        cp.insertClassPath(new LoaderClassPath(cl));
        CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
        process(cp, cl, ctClass);
        return ctClass.toBytecode();
    }

    public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;
}
