// Stand-in for the platform's ReportQuery: selects a query data source report's fields from its entity.
package kd.bos.report;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryBuilder;

/**
 * 报表数据拉取。
 */
public class ReportQuery {

    public DataSet queryData(ReportQueryBuilder builder) {
        throw new UnsupportedOperationException("ReportQuery.queryData");
    }
}
