// Stand-in for the host's plug-in SDK: rewrites a class's bytes as the class loads.
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {
    byte[] process(ClassLoader cl, String className, byte[] bytecode) throws Exception;
}
