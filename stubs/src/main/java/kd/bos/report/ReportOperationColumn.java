// Stand-in for the platform's ReportOperationColumn: a report column of operation links.
package kd.bos.report;

import kd.bos.entity.report.AbstractReportColumn;

/**
 * 操作列。
 */
public class ReportOperationColumn extends AbstractReportColumn {
    private String fieldKey;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
