// Stand-in for the platform's JoinDataSet: configures a join and builds it on finish.
package kd.bos.algo;

/**
 * A join being configured; on and select change it and return it.
 */
public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    /** Output fields, each looked up in the left side, then the right. */
    JoinDataSet select(String[] fields);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
