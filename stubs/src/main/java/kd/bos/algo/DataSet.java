// Stand-in for the platform's DataSet: an in-memory row set with a cursor; every operation gives a new set.
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

/**
 * A set of rows described by a {@link RowMeta}. Operations act on all rows and return a new
 * DataSet; {@link #hasNext()}, {@link #next()} and {@link #iterator()} walk this set's cursor.
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {

    /** Stores the rows in the in-memory cache under a new id. */
    CachedDataSet cache(CacheHint hint);

    /** Releases the set; nothing else happens. */
    @Override
    void close();

    /** A new set over the same rows, with its own cursor. */
    DataSet copy();

    /** The rows with duplicates (over all fields) removed. */
    DataSet distinct();

    /** The rows the function accepts; the function gets the source RowMeta first. */
    DataSet filter(FilterFunction func);

    /** The rows for which the expression is true; identifiers resolve to params, then to fields. */
    DataSet filter(String expr, Map<String, Object> params);

    RowMeta getRowMeta();

    /** Groups by the given fields; null or empty means one group. */
    GroupbyDataSet groupBy(String[] fields);

    boolean hasNext();

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    Row next();

    /** Stable sort by items "f", "f asc" or "f desc". */
    DataSet orderBy(String[] items);

    DataSet range(int start, int length);

    /** Picks fields by items "f" or "f as a". */
    DataSet select(String... items);

    /** This set's rows followed by the other's, by position. */
    DataSet union(DataSet other);

    @Override
    Iterator<Row> iterator();
}
