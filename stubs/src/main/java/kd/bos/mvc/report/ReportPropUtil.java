// Stand-in for the platform's ReportPropUtil: the report entity type that column header filters resolve fields on.
package kd.bos.mvc.report;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.ReportColumn;

/**
 * 报表属性工具。
 */
public class ReportPropUtil {

    public static MainEntityType createReportType(MainEntityType entityType, List<ReportColumn> columns) {
        throw new UnsupportedOperationException("createReportType");
    }
}
