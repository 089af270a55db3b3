// Stand-in for the platform's RowUtil: copies a row's values out of its DataSet.
package kd.bos.algo;

/**
 * Row helpers.
 */
public class RowUtil {

    /** A detached copy of the row. */
    public static Row persist(Row row) {
        MemRow r = (MemRow) row;
        return new MemRow(r.meta, r.values.clone());
    }

    /** The row's values as a new array. */
    public static Object[] toArray(Row row) {
        return ((MemRow) row).values.clone();
    }
}
