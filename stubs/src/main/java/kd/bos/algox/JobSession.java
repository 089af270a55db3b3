// Stand-in for the platform's JobSession: builds an AlgoX job and runs it in-process on commit.
package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;

/**
 * An AlgoX job.
 */
public interface JobSession {

    DataSetX fromInput(DataSetInput input);

    /** Runs the job. */
    void commit(int timeout, TimeUnit unit);

    /** The result written to the output with this id. */
    DataSet readDataSet(String outputId);
}
