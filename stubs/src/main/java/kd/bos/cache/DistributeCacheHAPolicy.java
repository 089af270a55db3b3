// Stand-in for the platform's DistributeCacheHAPolicy: cache options that change nothing in memory.
package kd.bos.cache;

/**
 * 分布式缓存高可用策略。
 */
public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy() {
    }

    public DistributeCacheHAPolicy(boolean transferToLocal, boolean enabled) {
    }
}
