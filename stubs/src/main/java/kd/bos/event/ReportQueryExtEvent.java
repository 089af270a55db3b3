// Stand-in for the platform's ReportQueryExtEvent: hands any report's DataSet to the registered query extension plugins.
package kd.bos.event;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 报表查询扩展事件。
 */
public class ReportQueryExtEvent {
    private final MainEntityType entityType;
    private final ReportQueryParam queryParam;
    private final List<AbstractReportColumn> columns;
    private DataSet dataSet;

    public ReportQueryExtEvent(MainEntityType entityType, ReportQueryParam queryParam,
            List<AbstractReportColumn> columns, DataSet dataSet) {
        this.entityType = entityType;
        this.queryParam = queryParam;
        this.columns = columns;
        this.dataSet = dataSet;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }
}
