// Stand-in for the platform's IReportListDataPlugin: a report list's query plugin.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

/**
 * 报表列表取数插件。
 */
public interface IReportListDataPlugin {

    DataSet query(ReportQueryParam queryParam, Object selectedObj);

    List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns);

    void getDynamicColumns(DynamicReportColumnEvent event);

    DataSet queryBatchBy(ReportQueryParam queryParam);
}
