// Stand-in for the platform's ReportTreeBatchLoadInfo: batch bookkeeping of a tree-shaped list, with each batch's root row count.
package kd.bos.entity.report;

import java.util.Map;
import java.util.TreeMap;

/**
 * 树形列表分批加载信息。
 */
public class ReportTreeBatchLoadInfo extends ReportBatchLoadInfo {
    private final Map<Integer, Integer> batchIndex2RootRowCount = new TreeMap<>();

    public Map<Integer, Integer> getBatchIndex2RootRowCount() {
        return batchIndex2RootRowCount;
    }
}
