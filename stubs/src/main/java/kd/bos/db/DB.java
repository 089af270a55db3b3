// Stand-in for the platform's DB: ids, read/write splitting and SQL queries on the H2 database.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.db.splittingread.RW;
import kd.bos.exception.KDException;

/**
 * 数据库访问：一个 H2 数据库，其 JDBC URL 取系统属性 db.url。
 */
public class DB {
    /**
     * The database used when the db.url setting is not given: in memory, with the platform's own
     * tables created by platform-schema.sql.
     */
    public static final String DEFAULT_URL = "jdbc:h2:mem:report;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:/platform-schema.sql'";
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());
    private static final RW RW = new RW();

    public static long genLongId(String table) {
        return IDS.incrementAndGet();
    }

    public static RW rw() {
        return RW;
    }

    /**
     * Runs the builder's SQL with its parameters; fields are named by the query's column labels, lower-cased.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        // The route argument is ignored, and every query runs on the one H2 database named by
        // db.url, whereas the platform picks the database by the route's key.
        String url = System.getProperty("db.url", DEFAULT_URL);
        try (Connection conn = DriverManager.getConnection(url);
                PreparedStatement ps = conn.prepareStatement(sql.getSql())) {
            List<Object> params = sql.getParams();
            for (int i = 0; i < params.size(); i++) {
                Object p = params.get(i);
                boolean plainDate = p instanceof Date && !(p instanceof java.sql.Date) && !(p instanceof Timestamp);
                ps.setObject(i + 1, plainDate ? new Timestamp(((Date) p).getTime()) : p);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                String[] names = new String[n];
                DataType[] types = new DataType[n];
                for (int i = 0; i < n; i++) {
                    names[i] = md.getColumnLabel(i + 1).toLowerCase();
                    types[i] = typeOf(md.getColumnType(i + 1));
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = read(rs, i + 1, types[i]);
                    }
                    rows.add(row);
                }
                return Algo.create(algoKey).createDataSet(rows.iterator(), RowMetaFactory.createRowMeta(names, types));
            }
        } catch (SQLException e) {
            throw new KDException("SQL failed: " + e.getMessage() + " [" + sql.getSql() + "]");
        }
    }

    private static DataType typeOf(int jdbcType) {
        switch (jdbcType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DataType.BigDecimalType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.DoubleType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    /**
     * A column value as the Java type of its DataType.
     */
    private static Object read(ResultSet rs, int i, DataType type) throws SQLException {
        if (type == DataType.StringType) {
            return rs.getString(i);
        } else if (type == DataType.DateType) {
            return rs.getDate(i);
        } else if (type == DataType.TimestampType) {
            return rs.getTimestamp(i);
        }
        Object v = rs.getObject(i);
        if (!(v instanceof Number)) {
            return v;
        } else if (type == DataType.LongType) {
            return ((Number) v).longValue();
        } else if (type == DataType.IntegerType) {
            return ((Number) v).intValue();
        } else if (type == DataType.DoubleType) {
            return ((Number) v).doubleValue();
        }
        return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
    }
}
