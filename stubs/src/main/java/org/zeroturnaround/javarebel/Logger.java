// Stand-in for the host's plug-in SDK: prints to the console with the logger's name. Trace and
// debug lines print only with -Drebel.log.trace=true. Fixed-arity overloads, since the class
// processors' Javassist source strings have no varargs.
package org.zeroturnaround.javarebel;

public class Logger {
    private static final boolean TRACE = Boolean.getBoolean("rebel.log.trace");
    private final String name;

    Logger(String name) {
        this.name = name;
    }

    public void trace(String msg) { log(TRACE, "TRACE", msg, null); }
    public void trace(String msg, Object a) { log(TRACE, "TRACE", msg, null, a); }
    public void trace(String msg, Object a, Object b) { log(TRACE, "TRACE", msg, null, a, b); }
    public void debug(String msg, Object a) { log(TRACE, "DEBUG", msg, null, a); }
    public void info(String msg) { log(true, "INFO", msg, null); }
    public void info(String msg, Object a) { log(true, "INFO", msg, a instanceof Throwable ? (Throwable) a : null, a); }
    public void info(String msg, Object a, Object b) { log(true, "INFO", msg, null, a, b); }
    public void infoEcho(String msg) { log(true, "INFO", msg, null); }
    public void warn(String msg) { log(true, "WARN", msg, null); }
    public void warn(String msg, Object a) { log(true, "WARN", msg, null, a); }
    public void warn(String msg, Object a, Object b) { log(true, "WARN", msg, null, a, b); }
    public void error(String msg, Throwable t) { log(true, "ERROR", msg, t); }
    public void errorEcho(Throwable t) { log(true, "ERROR", String.valueOf(t), t); }

    public StopWatch createStopWatch(String watchName) {
        return new StopWatch(this, watchName);
    }

    private void log(boolean enabled, String level, String msg, Throwable t, Object... args) {
        if (!enabled) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(msg, from, at).append(arg);
            from = at + 2;
        }
        sb.append(msg.substring(from));
        synchronized (System.out) {
            System.out.println(name + " " + level + ": " + sb);
            if (t != null) {
                t.printStackTrace(System.out);
            }
        }
    }
}
