/*
 * Applies the plug-in's bytecode processors to classes from a Camel 2.25.4 jar, whose path comes
 * from the camel2.jar system property. Camel2Loader serves org.apache.camel classes from that jar
 * ahead of the Camel 3 on the class path, and can define one named class from given bytes. patch
 * reads the unpatched class file, runs the processor, loads and initializes the result in a fresh
 * loader so broken bytecode fails there, and returns it parsed by javassist for inspection. The
 * bridge test instead uses the Camel 3 class from the class path.
 */
package org.zeroturnaround.jrebel.camel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.camel.component.properties.DefaultPropertiesParser;
import org.apache.camel.component.properties.PropertiesParser;
import org.apache.camel.spring.spi.BridgePropertyPlaceholderConfigurer;
import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.jrebel.camel.cbp.DefaultShutdownStrategyCBP;
import org.zeroturnaround.jrebel.camel.cbp.LRUCacheFactoryCBP;

/** Jobs 10 and 12: the Camel 2 patches, and the property-placeholder bridge guard. */
public class Camel2PatchesTest {

    /** Loads Camel 2.25.4 before the Camel 3 of the class path, and one class from the bytes given. */
    private static class Camel2Loader extends URLClassLoader {
        /**
         * The one class defined from patched; patched is null in the loader used only to read the
         * original bytes and to hand to the processor.
         */
        private final String patchedName;
        private final byte[] patched;

        Camel2Loader(String patchedName, byte[] patched) throws Exception {
            // The parent is the test's class loader, so classes outside org.apache.camel come from
            // the class path.
            super(new URL[] {new File(System.getProperty("camel2.jar")).toURI().toURL()}, Camel2PatchesTest.class.getClassLoader());
            this.patchedName = patchedName;
            this.patched = patched;
        }

        /**
         * Order matters: an already defined class is returned first, then the patched name is
         * defined from the bytes. Other Camel names are then searched in the jar only; findClass
         * throws ClassNotFoundException for a Camel class that is not in it.
         */
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null && name.equals(patchedName)) {
                loaded = defineClass(name, patched, 0, patched.length);
            } else if (loaded == null && name.startsWith("org.apache.camel.")) {
                loaded = findClass(name);
            }
            return loaded != null ? loaded : super.loadClass(name, resolve);
        }

        byte[] original() throws Exception {
            // Reads the class file as a resource, without defining the class.
            try (var in = getResourceAsStream(patchedName.replace('.', '/') + ".class")) {
                return in.readAllBytes();
            }
        }
    }

    /** Runs the processor as the host does, on the Camel 2.25.4 class. */
    private static CtClass patch(String name, org.zeroturnaround.javarebel.ClassBytecodeProcessor processor) throws Exception {
        // The processor gets the loader and the class name together with the bytes it is to
        // change.
        Camel2Loader camel2 = new Camel2Loader(name, null);
        byte[] patched = processor.process(camel2, name, camel2.original());
        // Initializing the class links and verifies it, so patched bytecode that the JVM rejects
        // fails the test here.
        Class.forName(name, true, new Camel2Loader(name, patched));
        // A ClassPool on the system path is enough, since the class is built from the bytes alone.
        return new ClassPool(true).makeClass(new ByteArrayInputStream(patched));
    }

    @Test
    public void lruCacheFactoryMethodsAreSynchronized() throws Exception {
        CtClass factory = patch("org.apache.camel.util.LRUCacheFactory", new LRUCacheFactoryCBP());
        int count = 0;
        for (CtMethod method : factory.getDeclaredMethods()) {
            // Matches newLRUCache, newLRUSoftCache and newLRUWeakCache, overloads included; each
            // must be synchronized, and there must be at least three of them.
            if (method.getName().matches("newLRU(Soft|Weak)?Cache")) {
                assertTrue(method.getLongName(), Modifier.isSynchronized(method.getModifiers()));
                count++;
            }
        }
        assertTrue(count >= 3);
    }

    @Test
    public void shutdownWaitIsGuardedWhileBeanDefinitionsReload() throws Exception {
        CtClass strategy = patch("org.apache.camel.impl.DefaultShutdownStrategy", new DefaultShutdownStrategyCBP());
        // getRefClasses lists classes named in the constant pool, so the patched strategy must
        // refer to JrBeanReloader.
        assertTrue(strategy.getRefClasses().contains("org.springframework.beans.JrBeanReloader"));
    }

    @Test
    public void bridgeConfigurerIgnoresItselfAsParser() throws Exception {
        BridgePropertyPlaceholderConfigurer bridge = new BridgePropertyPlaceholderConfigurer();
        Field parser = BridgePropertyPlaceholderConfigurer.class.getDeclaredField("parser");
        parser.setAccessible(true);
        PropertiesParser before = (PropertiesParser) parser.get(bridge);
        // Passing the configurer itself as its own parser must leave the field as it was, while
        // any other parser is stored.
        bridge.setParser(bridge);
        assertSame(before, parser.get(bridge));
        PropertiesParser other = new DefaultPropertiesParser();
        bridge.setParser(other);
        assertEquals(other, parser.get(bridge));
    }
}
