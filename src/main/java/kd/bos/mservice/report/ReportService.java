/*
 * The report query service that a report page calls: it runs a control's query, loads further
 * batches of a large-data report, and lists a report's columns.
 */
package kd.bos.mservice.report;

import kd.bos.entity.report.ReportBatchQueryParameter;
import kd.bos.entity.report.ReportBatchQueryResult;

/**
 * 报表本地服务接口。
 */
public interface ReportService {

    /**
     * Runs the query of a page's report control and stores the result in the report cache.
     */
    void doQuery(String pageId, String ctrlId);

    /**
     * Loads one batch of a large-data report and returns its cache id and root row count.
     */
    ReportBatchQueryResult doQueryByBatch(ReportBatchQueryParameter parameter);

    /**
     * Loads one batch of a large-data report and returns its cache id, null when there is none.
     */
    String doQueryByBatch(String pageId, String ctrlId, int batchIndex);

    /**
     * Returns a report's leaf columns, configured and dynamic, as JSON.
     */
    String fetchRptAllColumns(String formId);

    /**
     * Returns a report's column tree, kinds kept, as Base64 of Java serialization.
     */
    String fetchRptAllColumnsPreservingType(String formId);
}
