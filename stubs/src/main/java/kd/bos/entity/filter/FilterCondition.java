// Stand-in for the platform's FilterCondition: the rows of a filter.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 过滤条件。
 */
public class FilterCondition implements Serializable {
    private final List<SimpleFilterRow> filterRows = new ArrayList<>();

    public void addFilterRow(SimpleFilterRow row) {
        filterRows.add(row);
    }

    public List<SimpleFilterRow> getFilterRows() {
        return filterRows;
    }
}
