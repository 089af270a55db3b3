// Stand-in for the platform's QFilter: one condition on an entity property path.
package kd.bos.orm.query;

import java.io.Serializable;

/**
 * 查询条件。
 */
public class QFilter implements Serializable {
    /**
     * Unlike the platform QFilter, this stub cannot chain conditions with and/or.
     */
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
