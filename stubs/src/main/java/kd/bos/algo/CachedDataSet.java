// Stand-in for the platform's CachedDataSet: rows kept in the in-memory cache under an id.
package kd.bos.algo;

/**
 * A cached row set.
 */
public interface CachedDataSet {

    String getCacheId();

    int getRowCount();

    /** A fresh DataSet over the cached rows. */
    DataSet toDataSet(Algo algo, boolean closeOnFinish);
}
