// Stand-in for the platform's CacheHint: the row limit applied when a DataSet is cached.
package kd.bos.algo;

/**
 * Options for {@link DataSet#cache(CacheHint)}.
 */
public class CacheHint {
    /** Row limit; 0 or less means none. */
    int allowMaxRows;
    /** Whether exceeding the limit throws rather than truncates. */
    boolean throwWhenExceed = true;

    public static CacheHint getDefault() {
        return new CacheHint();
    }

    public void setAllowMaxRows(int allowMaxRows) {
        this.allowMaxRows = allowMaxRows;
    }

    public void setThrowExceptionWhenExceedAllowMaxRows(boolean throwWhenExceed) {
        this.throwWhenExceed = throwWhenExceed;
    }
}
