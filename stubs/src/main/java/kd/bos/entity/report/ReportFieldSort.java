// Stand-in for the platform's ReportFieldSort: a configured sort on one field.
package kd.bos.entity.report;

import java.io.Serializable;

/**
 * 字段排序。
 */
public class ReportFieldSort implements Serializable {
    private final String fieldName;
    private final SortType sortType;

    public ReportFieldSort(String fieldName, SortType sortType) {
        this.fieldName = fieldName;
        this.sortType = sortType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public SortType getSortType() {
        return sortType;
    }
}
