// Stand-in for the platform's DB: ids, read/write splitting and SQL queries on the H2 database.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.db.splittingread.RW;

/**
 * 数据库访问。
 */
public class DB {
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());
    private static final RW RW = new RW();

    public static long genLongId(String table) {
        return IDS.incrementAndGet();
    }

    public static RW rw() {
        return RW;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        throw new UnsupportedOperationException("DB.queryDataSet");
    }
}
