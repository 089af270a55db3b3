// Stand-in for the platform's CacheKeyUtil: the account part of cache keys, here the tenant id.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

/**
 * 缓存键工具。
 */
public class CacheKeyUtil {

    public static String getAcctId() {
        return RequestContext.get().getTenantId();
    }
}
