package org.zeroturnaround.jrebel.camel;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/** Writes classes to a directory the way a user's compiler does, so the host can reload them. */
class Sources {
    final File dir;
    final ClassLoader loader;

    Sources() throws Exception {
        dir = Files.createTempDirectory("my classes").toFile();
        // With the test loader as parent, compiled classes see Camel and the test classes.
        loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, Sources.class.getClassLoader());
    }

    /** Compiles one top-level class of the default package into the directory. */
    void compile(String className, String source) throws Exception {
        File file = new File(dir, className + ".java");
        Files.writeString(file.toPath(), source);
        File classFile = new File(dir, className + ".class");
        // 0 when the class file does not exist yet.
        long before = classFile.lastModified();
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // Compiles against this JVM's class path; null streams mean the standard ones.
        int rc = javac.run(null, null, null, "-nowarn", "-cp", System.getProperty("java.class.path"),
                "-d", dir.getPath(), file.getPath());
        assertTrue("compiling " + className, rc == 0);
        changedSince(classFile, before);
    }

    /** A file system with coarse timestamps still shows the rewritten file as changed. */
    static void changedSince(File file, long before) {
        if (file.lastModified() <= before) {
            // Pushes the time 1000 ms past the old one, so a rewrite within the same tick still
            // counts as a change.
            file.setLastModified(before + 1000);
        }
    }

    Class<?> load(String className) throws Exception {
        return loader.loadClass(className);
    }

    /** Polls until the check holds, for at most ten seconds. */
    static boolean eventually(Check check) throws Exception {
        // Polls every 100 ms for up to 10000 ms. Answers false on timeout; an exception from the
        // check ends the wait.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (check.holds()) {
                return true;
            }
        }
        return false;
    }

    interface Check {
        boolean holds() throws Exception;
    }
}
