// Stand-in for the platform's AcquireFailedException: no concurrency slot was free.
package kd.bos.limiter.exception;

/**
 * 获取并发许可失败。
 */
public class AcquireFailedException extends Exception {

    public AcquireFailedException(String message) {
        super(message);
    }
}
