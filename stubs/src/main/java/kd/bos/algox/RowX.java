// Stand-in for the platform's RowX: one row of an AlgoX job, read by position.
package kd.bos.algox;

/**
 * A row seen by an AlgoX function.
 */
public interface RowX {

    Object get(int index);
}
