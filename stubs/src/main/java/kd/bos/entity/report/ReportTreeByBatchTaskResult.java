// Stand-in for the platform's ReportTreeByBatchTaskResult: a large-data result of a tree-shaped list.
package kd.bos.entity.report;

import java.util.List;

/**
 * 树形列表的分批加载结果。
 */
public class ReportTreeByBatchTaskResult extends ReportByBatchTaskResult {

    public ReportTreeByBatchTaskResult(String pageId, String cacheId, List<AbstractReportColumn> columns,
            ReportBatchQueryInfo batchQueryInfo, ReportTreeBatchLoadInfo batchLoadInfo) {
        super(pageId, cacheId, columns, batchQueryInfo, batchLoadInfo);
    }
}
