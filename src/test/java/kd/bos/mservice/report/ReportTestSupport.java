/*
 * What the tests share: the report cache, new page ids, columns, in-memory DataSets and reading
 * cached rows back.
 */
package kd.bos.mservice.report;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;
import kd.bos.db.DB;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskParam;

/**
 * Helpers shared by the report service tests. They write task and query parameters into the
 * platform report cache the way the host would, build columns and in-memory DataSets for plugins
 * to return, and read cached results back by id. Every test uses the same cache instance and
 * control key, so tests stay apart only through the random page ids that newPage returns.
 */
final class ReportTestSupport {
    static final IReportCache CACHE = ReportCacheManager.getInstance().getCache();
    static final String CTRL = "reportlistap";

    private ReportTestSupport() {
    }

    private static boolean dataLoaded;

    /**
     * Creates the test tables in the H2 database once.
     */
    static synchronized void loadTestData() throws SQLException {
        // synchronized together with the flag, so the script runs at most once per JVM. The flag
        // is set only after the script succeeds, so a failed run is tried again on the next call.
        if (dataLoaded) {
            return;
        }
        // The db.url system property, when set, takes the place of the default URL.
        String url = System.getProperty("db.url", DB.DEFAULT_URL);
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            statement.execute("runscript from 'classpath:/test-data.sql'");
        }
        dataLoaded = true;
    }

    static String newPage() {
        return "page-" + UUID.randomUUID();
    }

    /**
     * Puts a task parameter and a query parameter for the page into the cache, as the host does.
     */
    static ReportQueryParam prepare(String pageId, ReportTaskParam param) {
        // Callers change the returned object after this call (custom parameters, the tree-list
        // flag), and one test asserts that the plugin receives this exact instance.
        ReportQueryParam queryParam = new ReportQueryParam();
        CACHE.setReportTaskParam(pageId, CTRL, param);
        CACHE.setReportQueryParam(pageId, queryParam);
        return queryParam;
    }

    static ReportTaskParam pluginTask(Class<?> plugin, AbstractReportColumn... columns) {
        ReportTaskParam param = new ReportTaskParam();
        // For example, BatchPlugin gives the report name rpt_batchplugin, so each plugin class has
        // its own report name.
        param.setReportName("rpt_" + plugin.getSimpleName().toLowerCase());
        param.setPluginClassName(plugin.getName());
        param.getColumns().addAll(Arrays.asList(columns));
        return param;
    }

    /**
     * Returns the same column, typed as passed in, so a column can be built inline.
     */
    static <T extends ReportColumn> T column(T column, String fieldKey, String fieldType) {
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        return column;
    }

    /**
     * A DataSet of the named fields, typed from the first row's values.
     */
    static DataSet dataSet(String fields, Object[]... rows) {
        String[] names = fields.split(",");
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            // Types come from the first row only. Integer, Long and BigDecimal keep their types,
            // and anything else, null included, becomes String. With no rows every field is
            // String, and the first row must have a value for each field name or the indexing
            // fails.
            Object value = rows.length == 0 ? null : rows[0][i];
            types[i] = value instanceof Integer ? DataType.IntegerType
                    : value instanceof Long ? DataType.LongType
                    : value instanceof BigDecimal ? DataType.BigDecimalType : DataType.StringType;
        }
        return Algo.create("test").createDataSet(Arrays.asList(rows).iterator(),
                RowMetaFactory.createRowMeta(names, types));
    }

    /**
     * The values of one field of the cached rows, in row order.
     */
    static List<Object> values(String cacheId, String field) {
        List<Object> values = new ArrayList<>();
        // Looks the cache up again on each call and passes false as closeOnFinish.
        for (Row row : Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("test"), false)) {
            values.add(row.get(field));
        }
        return values;
    }

    static List<String> fieldKeys(List<? extends AbstractReportColumn> columns) {
        List<String> keys = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            // Every column must be a ReportColumn, or the cast fails.
            keys.add(((ReportColumn) column).getFieldKey());
        }
        return keys;
    }
}
