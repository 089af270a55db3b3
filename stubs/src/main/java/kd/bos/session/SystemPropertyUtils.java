// Stand-in for the platform's SystemPropertyUtils: reads a boolean setting from the JVM system properties.
package kd.bos.session;

/**
 * 系统参数。
 */
public class SystemPropertyUtils {

    /**
     * The setting is the same for every tenant here.
     */
    public static boolean getBooleanExt(String tenantId, String key) {
        return Boolean.getBoolean(key);
    }
}
