// Stand-in for the platform's filter object of a FilterBuilder: options of how values are converted.
package kd.bos.entity.filter;

/**
 * 过滤对象。
 */
public class FilterObject {
    private boolean convertValueWithTimeZone;

    public boolean isConvertValueWithTimeZone() {
        return convertValueWithTimeZone;
    }

    public void setConvertValueWithTimeZone(boolean convertValueWithTimeZone) {
        this.convertValueWithTimeZone = convertValueWithTimeZone;
    }
}
