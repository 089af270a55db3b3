// Stand-in for the platform's ReportFilterField: maps a filter item of the page to a field of a query data source entity.
package kd.bos.entity.report.queryds;

import java.io.Serializable;

/**
 * 数据拉取过滤字段。
 */
public class ReportFilterField implements Serializable {
    private final String key;
    private final String dataSourceId;
    private final String fieldName;
    private final String compareTypeId;

    public ReportFilterField(String key, String dataSourceId, String fieldName, String compareTypeId) {
        this.key = key;
        this.dataSourceId = dataSourceId;
        this.fieldName = fieldName;
        this.compareTypeId = compareTypeId;
    }

    public String getKey() {
        return key;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getCompareTypeId() {
        return compareTypeId;
    }
}
