// Stand-in for the platform's ReportBatchLoadInfo: which batches of a large-data result are loaded, and their rows.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * 分批加载信息。
 */
public class ReportBatchLoadInfo implements Serializable {
    private final Map<Integer, String> batchIndex2CachedDataSetIds = new TreeMap<>();
    private final Map<Integer, Integer> batchIndex2RowCounts = new TreeMap<>();
    private boolean allBatchLoaded;

    public Map<Integer, String> getBatchIndex2CachedDataSetIds() {
        return batchIndex2CachedDataSetIds;
    }

    public Map<Integer, Integer> getBatchIndex2RowCounts() {
        return batchIndex2RowCounts;
    }

    public int getLoadedRowCount() {
        int count = 0;
        for (int rows : batchIndex2RowCounts.values()) {
            count += rows;
        }
        return count;
    }

    public boolean isAllBatchLoaded() {
        return allBatchLoaded;
    }

    void setAllBatchLoaded(boolean allBatchLoaded) {
        this.allBatchLoaded = allBatchLoaded;
    }
}
