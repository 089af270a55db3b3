// Stand-in for the platform's ReportByBatchTaskResult: a large-data result whose rows are cached batch by batch.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.Algo;

/**
 * 分批加载的报表查询结果；构造时记下第 0 批。
 */
public class ReportByBatchTaskResult extends ReportTaskResult {
    private final String pageId;
    private final ReportBatchQueryInfo batchQueryInfo;
    private final ReportBatchLoadInfo batchLoadInfo;

    public ReportByBatchTaskResult(String pageId, String cacheId, List<AbstractReportColumn> columns,
            ReportBatchQueryInfo batchQueryInfo) {
        this(pageId, cacheId, columns, batchQueryInfo, new ReportBatchLoadInfo());
    }

    ReportByBatchTaskResult(String pageId, String cacheId, List<AbstractReportColumn> columns,
            ReportBatchQueryInfo batchQueryInfo, ReportBatchLoadInfo batchLoadInfo) {
        super(cacheId, columns);
        this.pageId = pageId;
        this.batchQueryInfo = batchQueryInfo;
        this.batchLoadInfo = batchLoadInfo;
        addBatchData(0, batchQueryInfo.getCountPerBatch(), 0, cacheId);
    }

    public String getPageId() {
        return pageId;
    }

    public ReportBatchLoadInfo getBatchLoadInfo() {
        return batchLoadInfo;
    }

    /**
     * Records a loaded batch; a null cache id is an empty batch. All batches are loaded once a
     * batch comes back short or the batch-by rows are used up.
     */
    public void addBatchData(int startIndex, int length, int batchIndex, String cacheId) {
        int rows = cacheId == null ? 0 : Algo.getCacheDataSet(cacheId).getRowCount();
        batchLoadInfo.getBatchIndex2RowCounts().put(batchIndex, rows);
        if (cacheId != null) {
            batchLoadInfo.getBatchIndex2CachedDataSetIds().put(batchIndex, cacheId);
        }
        String batchById = batchQueryInfo.getBatchByDataSetCacheId();
        int batchByRows = batchById == null ? 0 : Algo.getCacheDataSet(batchById).getRowCount();
        if (rows == 0 || startIndex + length >= batchByRows) {
            batchLoadInfo.setAllBatchLoaded(true);
        }
    }

    /**
     * The number of rows loaded so far.
     */
    @Override
    public int getRowCount() {
        return batchLoadInfo.getLoadedRowCount();
    }
}
