// Stand-in for the platform's ReportFilterConfig: the report's configured field sorts.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 报表过滤配置。
 */
public class ReportFilterConfig implements Serializable {
    private List<ReportFieldSort> fieldSorts = new ArrayList<>();

    public List<ReportFieldSort> getFieldSorts() {
        return fieldSorts;
    }
}
