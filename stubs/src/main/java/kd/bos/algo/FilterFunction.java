// Stand-in for the platform's FilterFunction: a row predicate that is told the source RowMeta.
package kd.bos.algo;

/**
 * Row predicate for {@link DataSet#filter(FilterFunction)}.
 */
public abstract class FilterFunction {
    private RowMeta sourceRowMeta;

    public abstract boolean test(Row row);

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }
}
