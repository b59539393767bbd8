// Stand-in for the host's plug-in SDK: the host's settings, read from system properties.
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {
    private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

    public static ConfigurationFactory getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(String name) {
        return Boolean.getBoolean(name);
    }

    /** Milliseconds between change checks. */
    public int getCheckInterval() {
        return Integer.getInteger("rebel.check_interval", 1000);
    }
}
