// Stand-in for the platform's DataSetX: a step of an AlgoX job, run when the session commits.
package kd.bos.algox;

import kd.bos.algo.output.DataSetOutput;

/**
 * A job's data set; filters are recorded and run on commit.
 */
public interface DataSetX {

    DataSetX filter(FilterFunction func);

    /** Writes this step's result to the output when the job runs. */
    void output(DataSetOutput output);
}
