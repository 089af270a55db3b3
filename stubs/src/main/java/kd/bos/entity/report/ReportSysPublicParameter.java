// Stand-in for the platform's ReportSysPublicParameter: the system row limit, setting report.maxQueryLimit in units of 10,000 rows.
package kd.bos.entity.report;

/**
 * 报表系统公共参数。
 */
public class ReportSysPublicParameter {

    public static int getMaxQueryLimit() {
        return Integer.getInteger("report.maxQueryLimit", 10);
    }
}
