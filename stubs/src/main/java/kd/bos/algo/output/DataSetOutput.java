// Stand-in for the platform's DataSetOutput: names where an AlgoX job's result is kept.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

/**
 * A job output with a unique id.
 */
public class DataSetOutput {
    private final String id = UUID.randomUUID().toString();
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
