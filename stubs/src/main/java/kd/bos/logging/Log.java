// Stand-in for the platform: a logger; errors go to standard error, the rest is dropped.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg) {
    }

    public void info(String msg, Throwable t) {
    }

    public void warn(String msg) {
    }

    public void warn(String msg, Object... args) {
    }

    public void error(String msg) {
        System.err.println(name + ": " + msg);
    }

    public void error(String msg, Throwable t) {
        System.err.println(name + ": " + msg + " " + t);
    }

    public void error(Throwable t) {
        System.err.println(name + ": " + t);
    }
}
