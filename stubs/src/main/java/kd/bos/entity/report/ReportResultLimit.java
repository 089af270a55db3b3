// Stand-in for the platform's ReportResultLimit: a report control's row limit.
package kd.bos.entity.report;

import java.io.Serializable;

/**
 * 查询行数上限。
 */
public class ReportResultLimit implements Serializable {
    private final int limitCount;

    public ReportResultLimit(int limitCount) {
        this.limitCount = limitCount;
    }

    public int getLimitCount() {
        return limitCount;
    }

    public boolean isExceedLimitCount(int count) {
        return count > limitCount;
    }
}
