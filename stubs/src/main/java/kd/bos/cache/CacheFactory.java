// Stand-in for the platform's CacheFactory: hands out in-memory caches, one a region.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存工厂；每个区域一个进程内缓存。
 */
public abstract class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory() {
    };
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        // The policy argument is ignored. Each region is a plain map inside this process, so
        // values are not shared between processes and are lost on restart, unlike the platform's
        // distributed cache.
        return regions.computeIfAbsent(region, r -> new MemoryCache());
    }

    /**
     * Keeps each key's values in a map; a put replaces the fields it names.
     */
    private static class MemoryCache implements DistributeSessionlessCache {
        private final Map<String, Map<String, String>> data = new ConcurrentHashMap<>();

        @Override
        public Object get(String key, String field) {
            Map<String, String> values = data.get(key);
            return values == null ? null : values.get(field);
        }

        @Override
        public Map<String, String> getAll(String key) {
            Map<String, String> values = data.get(key);
            return values == null ? new HashMap<>() : new HashMap<>(values);
        }

        @Override
        public void put(String key, Map<String, String> values) {
            data.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).putAll(values);
        }
    }
}
