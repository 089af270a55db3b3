/*
 * Does the host's part for one report: puts the report control's task parameter and the page's
 * query parameter into the report cache, runs the query through ReportServiceImpl, and prints the
 * cached result's columns, rows and summaries. A plain list's rows hold no fseq field: like the grid
 * that shows them, the example prints each row's position under fseq.
 */
package kd.bos.mservice.report.example;

import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.mservice.report.ReportServiceImpl;

/**
 * 报表查询示例。
 */
public class ReportExample {

    public static void main(String[] args) {
        String pageId = "example-page";
        String ctrlId = "reportlistap";

        ReportTaskParam param = new ReportTaskParam();
        param.setReportName("example_sales_rpt");
        param.setPluginClassName(SalesReportPlugin.class.getName());
        param.getColumns().add(column(new ReportColumn(), "billno", "text", "单号"));
        param.getColumns().add(column(new ReportColumn(), "customer", "text", "客户"));
        DecimalReportColumn amount = column(new DecimalReportColumn(), "amount", "amount", "金额");
        amount.setSummary(1);
        param.getColumns().add(amount);

        IReportCache cache = ReportCacheManager.getInstance().getCache();
        cache.setReportTaskParam(pageId, ctrlId, param);
        cache.setReportQueryParam(pageId, new ReportQueryParam());

        new ReportServiceImpl().doQuery(pageId, ctrlId);

        ReportTaskResult result = cache.getReportTaskResult(pageId, ctrlId);
        List<ReportColumn> columns = result.getReportColumnList();
        StringBuilder header = new StringBuilder();
        for (ReportColumn column : columns) {
            header.append(column.getFieldKey()).append('\t');
        }
        System.out.println(header.toString().trim());
        DataSet rows = Algo.getCacheDataSet(result.getBeforeFilterResultId())
                .toDataSet(Algo.create(ReportExample.class.getName()), false);
        int position = 0;
        for (Row row : rows) {
            position++;
            StringBuilder line = new StringBuilder();
            for (ReportColumn column : columns) {
                String fieldKey = column.getFieldKey();
                line.append("fseq".equals(fieldKey) ? position : row.get(fieldKey)).append('\t');
            }
            System.out.println(line.toString().trim());
        }
        System.out.println("summary: " + result.getSummaryValueMap());
        System.out.println("progress: " + cache.getProgress(pageId));
    }

    private static <T extends ReportColumn> T column(T column, String fieldKey, String fieldType, String caption) {
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        column.setCaption(new LocaleString(caption));
        return column;
    }
}
