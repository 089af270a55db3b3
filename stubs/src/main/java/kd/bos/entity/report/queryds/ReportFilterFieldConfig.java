// Stand-in for the platform's ReportFilterFieldConfig: the filter field mappings of a report.
package kd.bos.entity.report.queryds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据拉取过滤字段配置。
 */
public class ReportFilterFieldConfig implements Serializable {
    private final List<ReportFilterField> reportFilterFields = new ArrayList<>();

    public List<ReportFilterField> getReportFilterFields() {
        return reportFilterFields;
    }
}
