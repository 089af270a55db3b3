// Stand-in for the platform's ConcurrentSceneManager: builds a scene from the settings limiter.<code>.max and limiter.<code>.singleUser.
package kd.bos.limiter.scene;

/**
 * 并发场景管理。
 */
public class ConcurrentSceneManager {

    /**
     * Read on every call, so a changed setting applies to the next query. Defaults: 10 slots, no
     * per-user limit.
     */
    public static ConcurrentScene getScene(String code) {
        int max = Integer.getInteger("limiter." + code + ".max", 10);
        boolean singleUser = Boolean.getBoolean("limiter." + code + ".singleUser");
        return new ConcurrentScene(code, max, singleUser);
    }
}
