// Stand-in for the platform's report DataSource: a configured class that supplies a report's rows and columns.
package kd.bos.entity.report.ds;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;

/**
 * 报表数据源。
 */
public interface DataSource {

    DataSet getDataSet();

    List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns);
}
