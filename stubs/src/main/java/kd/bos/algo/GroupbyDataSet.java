// Stand-in for the platform's GroupbyDataSet: collects aggregates for a groupBy.
package kd.bos.algo;

/**
 * Aggregates added in order; {@link #finish()} builds the grouped set.
 */
public interface GroupbyDataSet {

    /** Sum of the field, named as the field. */
    GroupbyDataSet sum(String field);

    /** The group's non-null values joined with commas, named as the field. */
    GroupbyDataSet groupConcat(String field);

    DataSet finish();
}
