// Stand-in for the platform's Row: one row's values, read by field name or position.
package kd.bos.algo;

/**
 * One row of a DataSet.
 */
public interface Row {

    /** The value of the named field (name matched ignoring case). */
    Object get(String field);

    /** The value at the given position. */
    Object get(int index);

    /** The value's toString, or null. */
    String getString(String field);
}
