// Stand-in for the platform's RW: opens read/write splitting contexts, one a thread.
package kd.bos.db.splittingread;

/**
 * 读写分离入口。
 */
public class RW {
    private final ThreadLocal<RWContext> current = new ThreadLocal<>();

    public RWContext create(RWScenes scene, String name) {
        return new RWContext(current);
    }

    public boolean hasExist() {
        return current.get() != null;
    }
}
