// Stand-in for the platform's ReportBatchQueryInfo: the batch bookkeeping of a large-data report query.
package kd.bos.entity.report;

import java.io.Serializable;

/**
 * 分批查询信息；每批数量为 -1 时由服务按批次查询总数确定。
 */
public class ReportBatchQueryInfo implements Serializable {
    private int countPerBatch = -1;
    private int maxRowCountCached = 100000;
    private boolean largeData;
    private String batchByDataSetCacheId;
    private int currentBatchIndex;

    public int getCountPerBatch() {
        return countPerBatch;
    }

    public void setCountPerBatch(int countPerBatch) {
        this.countPerBatch = countPerBatch;
    }

    public int getMaxRowCountCached() {
        return maxRowCountCached;
    }

    public void setMaxRowCountCached(int maxRowCountCached) {
        this.maxRowCountCached = maxRowCountCached;
    }

    public boolean isLargeData() {
        return largeData;
    }

    public void setLargeData(boolean largeData) {
        this.largeData = largeData;
    }

    /**
     * The cache id of the rows that split the query into batches.
     */
    public String getBatchByDataSetCacheId() {
        return batchByDataSetCacheId;
    }

    public void setBatchByDataSetCacheId(String batchByDataSetCacheId) {
        this.batchByDataSetCacheId = batchByDataSetCacheId;
    }

    public int getCurrentBatchIndex() {
        return currentBatchIndex;
    }

    public void setCurrentBatchIndex(int currentBatchIndex) {
        this.currentBatchIndex = currentBatchIndex;
    }
}
