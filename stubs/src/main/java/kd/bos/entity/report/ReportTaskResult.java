// Stand-in for the platform's ReportTaskResult: the cached rows, columns, summaries and second-pass filter result of a report query.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;

/**
 * 报表查询结果。
 */
public class ReportTaskResult implements Serializable {
    private final String beforeFilterResultId;
    private final List<AbstractReportColumn> reportColumns;
    private Map<String, Object> summaryValueMap;
    private String filter2ndResultId;
    private int filter2ndRowCount;
    private Map<String, Object> filter2ndSummaryValueMap;

    public ReportTaskResult(String cacheId, List<AbstractReportColumn> columns) {
        this.beforeFilterResultId = cacheId;
        this.reportColumns = columns;
    }

    /**
     * The cache id of the rows before any second-pass filter.
     */
    public String getBeforeFilterResultId() {
        return beforeFilterResultId;
    }

    public List<AbstractReportColumn> getReportColumns() {
        return reportColumns;
    }

    /**
     * The leaf columns, groups flattened.
     */
    public List<ReportColumn> getReportColumnList() {
        List<ReportColumn> list = new ArrayList<>();
        addLeaves(reportColumns, list);
        return list;
    }

    private static void addLeaves(List<AbstractReportColumn> columns, List<ReportColumn> list) {
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                list.add((ReportColumn) column);
            } else if (column instanceof ReportColumnGroup) {
                addLeaves(((ReportColumnGroup) column).getChildren(), list);
            }
        }
    }

    /**
     * The number of cached rows before any second-pass filter.
     */
    public int getRowCount() {
        return Algo.getCacheDataSet(beforeFilterResultId).getRowCount();
    }

    public Map<String, Object> getSummaryValueMap() {
        return summaryValueMap;
    }

    public void setSummaryValueMap(Map<String, Object> summaryValueMap) {
        this.summaryValueMap = summaryValueMap;
    }

    public void setFilter2ndResult(String cacheId, int rowCount, Map<String, Object> summaryValueMap) {
        this.filter2ndResultId = cacheId;
        this.filter2ndRowCount = rowCount;
        this.filter2ndSummaryValueMap = summaryValueMap;
    }

    public String getFilter2ndResultId() {
        return filter2ndResultId;
    }

    public int getFilter2ndRowCount() {
        return filter2ndRowCount;
    }

    public Map<String, Object> getFilter2ndSummaryValueMap() {
        return filter2ndSummaryValueMap;
    }

    /**
     * The in-memory cache lets unused rows go with the result, so nothing is released here.
     */
    public void close() {
    }
}
