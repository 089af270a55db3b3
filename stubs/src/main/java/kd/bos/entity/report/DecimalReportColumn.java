// Stand-in for the platform's DecimalReportColumn: a number column that may be summed.
package kd.bos.entity.report;

/**
 * 数值列；summary 不为 0 时参与合计。
 */
public class DecimalReportColumn extends ReportColumn {
    private int summary;

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
