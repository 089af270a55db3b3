// Stand-in for the platform's DynamicReportColumnEvent: collects the columns that plugins add to a report.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态列事件；插件把列加入 getColumns()，列保持原有类型。
 */
public class DynamicReportColumnEvent {
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private String rptFormId;

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    /**
     * The same columns as getColumns, kept with their own kinds.
     */
    public List<AbstractReportColumn> getPreservingColumns() {
        return columns;
    }

    public String getRptFormId() {
        return rptFormId;
    }

    public void setRptFormId(String rptFormId) {
        this.rptFormId = rptFormId;
    }
}
