// Stand-in for the platform's FilterBuilder: turns filter fields into QFilters, or a filter condition into a script.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * 过滤构造器。
 */
public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final FilterObject filterObject = new FilterObject();

    public FilterBuilder(MainEntityType entityType) {
        this(entityType, null);
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void addFilterField(String fieldName, String compareType, String leftBracket, String rightBracket,
            List<Object> values, String logic) {
        throw new UnsupportedOperationException("FilterBuilder.addFilterField");
    }

    public void buildFilter() {
        throw new UnsupportedOperationException("FilterBuilder.buildFilter");
    }

    public List<QFilter> getQFilters() {
        throw new UnsupportedOperationException("FilterBuilder.getQFilters");
    }

    public String[] buildFilterScript() {
        throw new UnsupportedOperationException("FilterBuilder.buildFilterScript");
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }
}
