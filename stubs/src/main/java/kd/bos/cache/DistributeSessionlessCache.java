// Stand-in for the platform's DistributeSessionlessCache: a cache of string maps under keys.
package kd.bos.cache;

import java.util.Map;

/**
 * 分布式缓存。
 */
public interface DistributeSessionlessCache {

    Object get(String key, String field);

    Map<String, String> getAll(String key);

    void put(String key, Map<String, String> values);
}
