// Stand-in for the platform's ResManager: returns the given text with {0}, {1}... filled from the arguments.
package kd.bos.dataentity.resource;

/**
 * 多语言资源。
 */
public class ResManager {

    /**
     * Only the built-in text is known here, so the resource key and project are not looked up.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        String result = text;
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                result = result.replace("{" + i + "}", String.valueOf(args[i]));
            }
        }
        return result;
    }
}
