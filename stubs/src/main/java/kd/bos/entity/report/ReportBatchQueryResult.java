// Stand-in for the platform's ReportBatchQueryResult: the cache id of a loaded batch and its root row count.
package kd.bos.entity.report;

import java.io.Serializable;

/**
 * 分批查询结果；空批次没有缓存id。
 */
public class ReportBatchQueryResult implements Serializable {
    private String cacheId;
    private int rootRowCount;

    public ReportBatchQueryResult() {
    }

    public ReportBatchQueryResult(String cacheId, int rootRowCount) {
        this.cacheId = cacheId;
        this.rootRowCount = rootRowCount;
    }

    public String getCacheId() {
        return cacheId;
    }

    public int getRootRowCount() {
        return rootRowCount;
    }
}
