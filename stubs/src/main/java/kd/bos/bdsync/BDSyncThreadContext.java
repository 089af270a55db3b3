// Stand-in for the platform's BDSyncThreadContext: a base data sync context that does nothing here.
package kd.bos.bdsync;

/**
 * 基础资料同步线程上下文。
 */
public class BDSyncThreadContext implements AutoCloseable {

    public static BDSyncThreadContext create(String name) {
        return new BDSyncThreadContext();
    }

    @Override
    public void close() {
    }
}
