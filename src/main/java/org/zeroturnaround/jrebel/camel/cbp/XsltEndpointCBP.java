/*
 * Lets an XSLT endpoint notice edits to its stylesheet. loadResource is rewritten so that, once
 * setTransformerSource has run, a StreamSource whose stream is an InputStreamDecorator has its url
 * wrapped in a MonitoredResource and stored in jrResource. Before each onExchange, a change
 * reported by that resource sets cacheCleared to true. When the stylesheet was not read through a
 * decorated stream, jrResource stays null and onExchange runs as before.
 */
package org.zeroturnaround.jrebel.camel.cbp;

import java.io.InputStream;
import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.support.FileResource;
import org.zeroturnaround.javarebel.util.InputStreamDecorator;

public class XsltEndpointCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
            throws Exception {
        // Javassist compiles the injected source against these imports, so InputStream, URL,
        // Logger and the javarebel types resolve without packages.
        cp.importPackage(InputStream.class.getName());
        cp.importPackage(URL.class.getName());
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage(FileResource.class.getName());
        cp.importPackage(InputStreamDecorator.class.getName());
        cp.importPackage(MonitoredResource.class.getName());
        cp.importPackage("javax.xml.transform.stream.StreamSource");

        // The field belongs to each endpoint and is replaced on every jrMonitorResource call, so
        // it tracks the last stylesheet that was recorded.
        ctClass.addField(CtField.make("private MonitoredResource jrResource;", ctClass));
        
        ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Camel\");", ctClass));

        // Wraps the URL in a FileResource so that MonitoredResource can report changes to it.
        ctClass.addMethod(CtNewMethod.make("protected void jrMonitorResource(URL url) {"
                + "  jrLog.trace(\"Monitoring {} for XSLT endpoint {}\", url, this);"
                + "  jrResource = new MonitoredResource(new FileResource(url));"
                + "}", ctClass));

        CtMethod m = ctClass.getDeclaredMethod("loadResource");
        m.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if ("setTransformerSource".equals(m.getMethodName())) {
                    // The original call runs first, and the check then reads the source it was
                    // given. A stream that is not decorated carries no URL, so nothing is
                    // monitored.
                    m.replace("{" +
                            "  $proceed($$);" +
                            "  if ($1 instanceof StreamSource) {" +
                            "    StreamSource jrSource = (StreamSource) $1;" +
                            "    InputStream is = jrSource.getInputStream();" +
                            "    if (is instanceof InputStreamDecorator) {" +
                            "      jrMonitorResource(((InputStreamDecorator) is).url);" +
                            "    }" +
                            "  }" +
                            "}");
                }
            }
        });
        
        m = ctClass.getDeclaredMethod("onExchange");
        // insertBefore keeps the original onExchange body, which then sees cacheCleared already
        // set.
        m.insertBefore("{"
                + "  if (jrResource != null && jrResource.modified()) {"
                + "    jrLog.trace(\"Resource {} modified, clearing caches\", jrResource);"
                + "    cacheCleared = true;"
                + "  }"
                + "}");
    }

}
