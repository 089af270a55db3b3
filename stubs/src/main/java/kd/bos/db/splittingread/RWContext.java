// Stand-in for the platform's RWContext: marks the thread as inside a read/write splitting context until closed.
package kd.bos.db.splittingread;

/**
 * 读写分离上下文。
 */
public class RWContext implements AutoCloseable {
    private final ThreadLocal<RWContext> owner;

    RWContext(ThreadLocal<RWContext> owner) {
        this.owner = owner;
        owner.set(this);
    }

    @Override
    public void close() {
        owner.remove();
    }
}
