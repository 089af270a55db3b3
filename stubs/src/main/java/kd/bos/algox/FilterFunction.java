// Stand-in for the platform's AlgoX FilterFunction: a row predicate that is told the source RowMeta.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

/**
 * Row predicate for {@link DataSetX#filter(FilterFunction)}.
 */
public abstract class FilterFunction {
    private RowMeta sourceRowMeta;

    public abstract boolean test(RowX row);

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }
}
