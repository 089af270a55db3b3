// Stand-in for the platform's ReportException: an error message stored for a page, and how to show it.
package kd.bos.entity.report;

import java.io.Serializable;

/**
 * 报表异常信息。
 */
public class ReportException implements Serializable {
    private final ShowType showType;
    private final String message;

    public ReportException(ShowType showType, String message) {
        this.showType = showType;
        this.message = message;
    }

    public ShowType getShowType() {
        return showType;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 展示方式。
     */
    public enum ShowType {
        SHOW_ERROR_MESSAGE, SHOW_NOTIFICATION_MSG
    }
}
