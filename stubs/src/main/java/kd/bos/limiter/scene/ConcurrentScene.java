// Stand-in for the platform's ConcurrentScene: a concurrency scene's slot count and one-query-per-user flag.
package kd.bos.limiter.scene;

/**
 * 并发限制场景。
 */
public class ConcurrentScene {
    private final String code;
    private final int maxConcurrency;
    private final boolean singleUserLimit1;

    public ConcurrentScene(String code, int maxConcurrency, boolean singleUserLimit1) {
        this.code = code;
        this.maxConcurrency = maxConcurrency;
        this.singleUserLimit1 = singleUserLimit1;
    }

    public String getCode() {
        return code;
    }

    public int getMaxConcurrency() {
        return maxConcurrency;
    }

    public boolean isSingleUserLimit1() {
        return singleUserLimit1;
    }
}
