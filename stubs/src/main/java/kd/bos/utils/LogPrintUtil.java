// Stand-in for the platform's LogPrintUtil: logs an exception with a message.
package kd.bos.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 异常日志输出。
 */
public class LogPrintUtil {

    public static void printExceptionMessage(Throwable t, String message) {
        Logger.getLogger(LogPrintUtil.class.getName()).log(Level.WARNING, message, t);
    }
}
