/*
 * Where the helper declares resolveResourceAsInputStream, each FileInputStream built inside those
 * methods is wrapped by InputStreamDecorator together with the file's URL. This lets later code
 * read back which file a stream came from.
 */
package org.zeroturnaround.jrebel.camel.cbp;

import java.io.FileInputStream;
import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.InputStreamDecorator;

public class ResourceHelperCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
            throws Exception {
        // Classes without the method are left unchanged, and nothing is imported into the pool for
        // them.
        if (!JavassistUtil.hasDeclaredMethod(ctClass, "resolveResourceAsInputStream")) {
            return;
        }
        // The imports must come before instrument, because the replacement source is compiled
        // there and names InputStreamDecorator without its package.
        cp.importPackage(URL.class.getName());
        cp.importPackage(InputStreamDecorator.class.getName());
        // Every overload, so the one that opens the FileInputStream is among them.
        for (CtMethod m : ctClass.getDeclaredMethods("resolveResourceAsInputStream")) {
            m.instrument(new ExprEditor() {
                @Override
                public void edit(NewExpr e) throws CannotCompileException {
                    // Only FileInputStream constructions are decorated; other streams the method
                    // creates pass through. $1 is a plain path, so its URL comes from a File.
                    if (FileInputStream.class.getName().equals(e.getClassName())) {
                        // A null result stays null. A relative path resolves against the working
                        // directory, so a/b.xsl becomes a file URL under that directory.
                        e.replace("{" +
                                "  $_ = $proceed($$);" +
                                "  if ($_ != null) {" +
                                "    $_ = InputStreamDecorator.decorateReloadStream($_, new java.io.File($1).toURI().toURL());" +
                                "  }" +
                                "}");
                    }
                }
            });
        }
    }
}
