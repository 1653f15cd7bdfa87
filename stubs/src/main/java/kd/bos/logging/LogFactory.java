// Stand-in for the platform: hands out loggers.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
