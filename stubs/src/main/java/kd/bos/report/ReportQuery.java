// Stand-in for the platform's ReportQuery: selects a query data source report's fields from its entity.
package kd.bos.report;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryBuilder;
import kd.bos.orm.SqlORM;

/**
 * 报表数据拉取。
 */
public class ReportQuery {

    public DataSet queryData(ReportQueryBuilder builder) {
        return new SqlORM().query(getClass().getName(), builder.getEntityType(), builder.getSelectFields(),
                builder.getFilters(), builder.getLimit());
    }
}
