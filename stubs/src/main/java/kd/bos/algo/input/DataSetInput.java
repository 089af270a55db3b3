// Stand-in for the platform's DataSetInput: hands a DataSet to an AlgoX job.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;

/**
 * A DataSet as job input.
 */
public class DataSetInput {
    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }
}
