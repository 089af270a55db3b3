// Stand-in for the platform's AfterQueryEvent: hands a report's DataSet to its extension plugins, which may replace it.
package kd.bos.event;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 查询后事件。
 */
public class AfterQueryEvent {
    private final ReportQueryParam queryParam;
    private DataSet dataSet;

    public AfterQueryEvent(ReportQueryParam queryParam, DataSet dataSet) {
        this.queryParam = queryParam;
        this.dataSet = dataSet;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }
}
