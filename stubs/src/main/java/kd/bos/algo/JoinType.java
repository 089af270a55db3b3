// Stand-in for the platform's JoinType: the kinds of join.
package kd.bos.algo;

/**
 * Join kinds.
 */
public enum JoinType {
    INNER, LEFT
}
