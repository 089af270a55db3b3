// Stand-in for the platform's ReportBaseDataFilterInfo: a base data permission filter on one report field.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 基础资料权限过滤。
 */
public class ReportBaseDataFilterInfo implements Serializable {
    private final String fieldKey;
    private final String entityNumber;
    private final List<QFilter> qFilters;

    public ReportBaseDataFilterInfo(String fieldKey, String entityNumber, List<QFilter> qFilters) {
        this.fieldKey = fieldKey;
        this.entityNumber = entityNumber;
        this.qFilters = qFilters;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
