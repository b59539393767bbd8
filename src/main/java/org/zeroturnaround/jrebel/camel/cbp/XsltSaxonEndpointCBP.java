/*
 * Applies the same stylesheet tracking to the Saxon XSLT endpoint, whose source may be either a
 * SAXSource or a StreamSource. After setTransformerSource runs in loadResource, the input stream
 * is taken from whichever kind was passed. If that stream is an InputStreamDecorator, its url goes
 * to jrMonitorResource. Nothing in this class stores or checks a resource; the call dispatches to
 * whichever jrMonitorResource the runtime class has.
 */
package org.zeroturnaround.jrebel.camel.cbp;

import java.io.InputStream;
import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.support.FileResource;
import org.zeroturnaround.javarebel.util.InputStreamDecorator;

public class XsltSaxonEndpointCBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
            throws Exception {
        // These imports let the source below name these types without packages when Javassist
        // compiles it.
        cp.importPackage(InputStream.class.getName());
        cp.importPackage(URL.class.getName());
        cp.importPackage(FileResource.class.getName());
        cp.importPackage(InputStreamDecorator.class.getName());
        cp.importPackage(MonitoredResource.class.getName());
        cp.importPackage("javax.xml.transform.sax.SAXSource");
        cp.importPackage("javax.xml.transform.stream.StreamSource");

        // no-op hook in the superclass so the patched loadResource compiles
        ctClass.getSuperclass().addMethod(CtNewMethod.make("protected void jrMonitorResource(URL url) {}", ctClass.getSuperclass()));

        CtMethod m = ctClass.getDeclaredMethod("loadResource");
        m.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if ("setTransformerSource".equals(m.getMethodName())) {
                    // is starts as null, so any other Source kind, or a SAXSource whose byte
                    // stream is null, fails the instanceof test and skips monitoring. For a
                    // SAXSource the stream comes from its InputSource; for a StreamSource it is
                    // read directly.
                    m.replace("{" +
                            "  $proceed($$);" +
                            "  InputStream is = null;"
                            + "  if ($1 instanceof SAXSource) {"
                            + "    is = ((SAXSource) $1).getInputSource().getByteStream();"
                            + "  }"
                            + "  else if ($1 instanceof StreamSource) {"
                            + "    is = ((StreamSource) $1).getInputStream();"
                            + "  }"
                            + "  if (is instanceof InputStreamDecorator) {"
                            + "    jrMonitorResource(((InputStreamDecorator) is).url);"
                            + "  }"
                            + "}");
                }
            }
        });
    }

}
