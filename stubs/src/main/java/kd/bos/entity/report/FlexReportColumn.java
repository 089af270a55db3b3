// Stand-in for the platform's FlexReportColumn: a column of a flex field, optionally expanded to base data properties.
package kd.bos.entity.report;

/**
 * 弹性域列。
 */
public class FlexReportColumn extends ReportColumn {
    private boolean expandBaseProp;

    public boolean isExpandBaseProp() {
        return expandBaseProp;
    }

    public void setExpandBaseProp(boolean expandBaseProp) {
        this.expandBaseProp = expandBaseProp;
    }
}
