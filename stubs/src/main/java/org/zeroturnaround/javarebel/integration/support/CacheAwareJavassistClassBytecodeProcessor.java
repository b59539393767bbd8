// Stand-in for the host's plug-in SDK: a processor whose result the host may cache, keyed by its
// CachingPolicy. This stand-in caches nothing and processes each class as it loads.
package org.zeroturnaround.javarebel.integration.support;

import java.util.Arrays;

import javassist.ClassPool;

public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        return CachingPolicy.keyOnFlags();
    }

    public static class CachingPolicy {
        private final boolean[] flags;

        private CachingPolicy(boolean[] flags) {
            this.flags = flags;
        }

        public static CachingPolicy keyOnFlags(boolean... flags) {
            return new CachingPolicy(flags);
        }

        public String toString() {
            return "CachingPolicy" + Arrays.toString(flags);
        }
    }
}
