// Stand-in for the platform's FilterItemInfo: one filter condition a user set on a field.
package kd.bos.entity.report;

import java.io.Serializable;

/**
 * 过滤项。
 */
public class FilterItemInfo implements Serializable {
    private final String propName;
    private final Object value;
    private final String compareType;

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public String getCompareType() {
        return compareType;
    }

    @Override
    public String toString() {
        return propName + " " + compareType + " " + value;
    }
}
