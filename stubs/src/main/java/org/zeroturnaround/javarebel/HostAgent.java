// Stand-in for the host agent. premain loads the plug-in class named by the agent argument, asks
// it checkDependencies and, when that answers true, calls preinit. Its transformer runs the
// registered class processors on their classes as they load (a processor that throws leaves the
// class as it was, and the failure is logged with the class name) and notes which classes are
// reloadable.
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.List;

public class HostAgent implements ClassFileTransformer {
    private static final Logger log = LoggerFactory.getLogger("Host");

    public static void premain(String pluginClass, Instrumentation inst) throws Exception {
        ReloaderFactory.getInstance().init(inst);
        inst.addTransformer(new HostAgent());
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        Plugin plugin = (Plugin) Class.forName(pluginClass, true, loader).getDeclaredConstructor().newInstance();
        if (plugin.checkDependencies(loader, name -> loader.getResource(name.replace('.', '/') + ".class"))) {
            plugin.preinit();
            log.info("Started plugin {}", plugin.getName());
        } else {
            log.info("Plugin {} is off: its dependencies are missing", plugin.getName());
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
        if (loader == null || internalName == null) {
            return null;
        }
        if (redefined == null) {
            ReloaderFactory.getInstance().classLoaded(loader, internalName, pd);
        }
        String className = internalName.replace('/', '.');
        List<ClassBytecodeProcessor> processors = IntegrationFactory.getInstance().getProcessors(className);
        if (processors == null) {
            return null;
        }
        byte[] result = bytes;
        for (ClassBytecodeProcessor processor : processors) {
            try {
                result = processor.process(loader, className, result);
                log.info("Applied {} to {}", processor.getClass().getName(), className);
            } catch (Throwable t) {
                log.error("Failed to process " + className + " with " + processor.getClass().getName(), t);
            }
        }
        return result;
    }
}
