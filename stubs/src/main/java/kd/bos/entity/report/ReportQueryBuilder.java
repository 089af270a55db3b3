// Stand-in for the platform's ReportQueryBuilder: what a query data source report selects from its entity.
package kd.bos.entity.report;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * 报表数据拉取参数。
 */
public class ReportQueryBuilder {
    private MainEntityType entityType;
    private QFilter[] filters;
    private String selectFields;
    private int limit;

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
