// Stand-in for the platform's IReportCache: the report state of each page and control.
package kd.bos.entity.report;

/**
 * 报表缓存。
 */
public interface IReportCache {

    ReportTaskParam getReportTaskParam(String pageId, String ctrlId);

    void setReportTaskParam(String pageId, String ctrlId, ReportTaskParam param);

    ReportQueryParam getReportQueryParam(String pageId);

    void setReportQueryParam(String pageId, ReportQueryParam queryParam);

    /**
     * The page's selected object, else the task parameter's other parameter.
     */
    Object getOtherQueryParam(ReportTaskParam param, String pageId);

    void setOtherQueryParam(String pageId, Object value);

    ReportTaskResult getReportTaskResult(String pageId, String ctrlId);

    void setReportTaskResult(String pageId, String ctrlId, ReportTaskResult result);

    ReportResultLimit getReportResultLimit(String pageId, String ctrlId);

    void setReportResultLimit(String pageId, String ctrlId, ReportResultLimit limit);

    boolean isLargeData(String pageId);

    void setLargeData(String pageId, boolean largeData);

    int getProgress(String pageId);

    void setProgress(String pageId, int progress);

    String getMessage(String pageId);

    void setMessage(String pageId, String message);

    /**
     * The message of the exception stored for the page, null when none.
     */
    String getExcptionMsg(String pageId);

    void setException(String pageId, ReportException exception);

    TreeModel getReportTreeModel(String pageId);

    void setReportTreeModel(String pageId, TreeModel treeModel);
}
