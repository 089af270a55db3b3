// Stand-in for the platform's FilterValue: one value of a filter row.
package kd.bos.entity.filter;

import java.io.Serializable;

/**
 * 过滤值。
 */
public class FilterValue implements Serializable {
    private String id;
    private Object value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
