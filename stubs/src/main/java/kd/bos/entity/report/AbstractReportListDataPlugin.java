// Stand-in for the platform's AbstractReportListDataPlugin: the base of report query plugins; the service sets its fields.
package kd.bos.entity.report;

import java.util.List;

/**
 * 报表列表取数插件基类。
 */
public abstract class AbstractReportListDataPlugin implements IReportListDataPlugin {
    private ReportQueryParam queryParam;
    private IProgressRecorder progerssRecorder;
    private Object selectedObj;
    private String message;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public IProgressRecorder getProgressRecorder() {
        return progerssRecorder;
    }

    public Object getSelectedObj() {
        return selectedObj;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * By default the configured columns are the plugin's columns.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        return columns;
    }

    @Override
    public void getDynamicColumns(DynamicReportColumnEvent event) {
    }

    /**
     * Null means the report is not queried in batches.
     */
    @Override
    public kd.bos.algo.DataSet queryBatchBy(ReportQueryParam queryParam) {
        return null;
    }
}
