// Stand-in for the platform's Algo: creates in-memory DataSets and finds cached ones.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry point of the DataSet engine.
 */
public abstract class Algo {
    /** Cached row sets by id. */
    static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    public static Algo create(String name) {
        return new Algo() {
        };
    }

    /** A DataSet over the given rows, each padded or cut to the field count. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        int count = rowMeta.getFieldCount();
        while (rows.hasNext()) {
            list.add(Arrays.copyOf(rows.next(), count));
        }
        return new MemDataSet(rowMeta, list);
    }

    public static CachedDataSet getCacheDataSet(String id) {
        CachedDataSet cached = id == null ? null : CACHE.get(id);
        if (cached == null) {
            throw new AlgoException("Cache dataset not found or timed out: " + id);
        }
        return cached;
    }
}
