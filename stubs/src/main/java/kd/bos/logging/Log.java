// Stand-in for the platform's Log: the logging calls the service makes.
package kd.bos.logging;

/**
 * 日志接口。
 */
public interface Log {

    void info(String message, Object... args);

    void warn(String message, Throwable t);

    void error(String message, Throwable t);
}
