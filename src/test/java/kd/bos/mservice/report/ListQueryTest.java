/*
 * A list report answered by its query plugin: the plugin's inputs, the cached rows, columns,
 * summaries, messages and progress, the row limit and the error paths.
 */
package kd.bos.mservice.report;

import static kd.bos.mservice.report.ReportTestSupport.CACHE;
import static kd.bos.mservice.report.ReportTestSupport.CTRL;
import static kd.bos.mservice.report.ReportTestSupport.column;
import static kd.bos.mservice.report.ReportTestSupport.dataSet;
import static kd.bos.mservice.report.ReportTestSupport.fieldKeys;
import static kd.bos.mservice.report.ReportTestSupport.newPage;
import static kd.bos.mservice.report.ReportTestSupport.pluginTask;
import static kd.bos.mservice.report.ReportTestSupport.prepare;
import static kd.bos.mservice.report.ReportTestSupport.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportResultLimit;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.exception.KDBizException;

/**
 * Each test uses a new page. The plugins report what they saw through static fields, because the
 * service, not the test, creates the plugin instance.
 */
class ListQueryTest {

    /**
     * Three orders; records what the service handed in.
     */
    public static class OrderPlugin extends AbstractReportListDataPlugin {
        /**
         * Set during query and read by the test afterwards; pageId must be set before doQuery so
         * that the plugin can read the page's progress.
         */
        static Object seenSelected;
        static ReportQueryParam seenParam;
        static int progressSeen;
        static String pageId;

        @Override
        public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
            // Records the plugin's own getters, not the arguments, to show that the service fills
            // them: the page's other query parameter and the same ReportQueryParam instance.
            seenSelected = getSelectedObj();
            seenParam = getQueryParam();
            getProgressRecorder().setProgress(42);
            // Read in the middle of the query, this shows that setProgress reaches the page's
            // cache entry at once.
            progressSeen = CACHE.getProgress(pageId);
            setMessage("three orders");
            return dataSet("billno,amount,qty", new Object[]{"A", new BigDecimal("1.5"), 1},
                    new Object[]{"B", new BigDecimal("2.25"), 2}, new Object[]{"C", new BigDecimal("3"), 4});
        }
    }

    /**
     * As many rows as the custom parameter "rows" asks for.
     */
    public static class CountPlugin extends AbstractReportListDataPlugin {
        @Override
        public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
            // The rows count comes from the query parameter's custom map. A missing key fails on
            // unboxing null.
            int count = (Integer) queryParam.getCustomParam().get("rows");
            Object[][] rows = new Object[count][];
            for (int i = 0; i < count; i++) {
                rows[i] = new Object[]{i};
            }
            return dataSet("n", rows);
        }
    }

    public static class FailingPlugin extends AbstractReportListDataPlugin {
        @Override
        public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
            throw new IllegalStateException("boom");
        }
    }

    @Test
    void pluginQueryIsCachedWithSequenceColumnsSummariesAndMessage() {
        String pageId = newPage();
        DecimalReportColumn amount = column(new DecimalReportColumn(), "amount", "amount");
        amount.setSummary(1);
        DecimalReportColumn qty = column(new DecimalReportColumn(), "qty", "qty");
        ReportTaskParam param = pluginTask(OrderPlugin.class, column(new ReportColumn(), "billno", "text"), amount, qty);
        ReportQueryParam queryParam = prepare(pageId, param);
        // The other query parameter becomes the plugin's selected object.
        CACHE.setOtherQueryParam(pageId, "selected");
        OrderPlugin.pageId = pageId;

        new ReportServiceImpl().doQuery(pageId, CTRL);

        assertEquals("selected", OrderPlugin.seenSelected);
        assertSame(queryParam, OrderPlugin.seenParam);
        assertEquals(42, OrderPlugin.progressSeen);
        ReportTaskResult result = CACHE.getReportTaskResult(pageId, CTRL);
        // The service puts an fseq column in front of the configured columns.
        assertEquals(Arrays.asList("fseq", "billno", "amount", "qty"), fieldKeys(result.getReportColumns()));
        assertEquals(Arrays.asList("A", "B", "C"), values(result.getBeforeFilterResultId(), "billno"));
        // 1.5 + 2.25 + 3 = 6.75. Only amount has a summary set, so qty is not totalled and the map
        // holds one entry.
        assertEquals(0, new BigDecimal("6.75").compareTo((BigDecimal) result.getSummaryValueMap().get("amount")));
        assertEquals(1, result.getSummaryValueMap().size());
        assertEquals("three orders", CACHE.getMessage(pageId));
        // After the query ends, progress reads 100, although the plugin last set 42.
        assertEquals(100, CACHE.getProgress(pageId));
    }

    @Test
    void rowsPastTheLimitKeepOneMoreAndSayTheLimitWasPassed() {
        String pageId = newPage();
        ReportQueryParam queryParam = prepare(pageId, pluginTask(CountPlugin.class));
        queryParam.getCustomParam().put("rows", 5);
        // With a limit of 3 and 5 rows, the result keeps 4, one row past the limit, which is how
        // the limit is seen to be passed.
        CACHE.setReportResultLimit(pageId, CTRL, new ReportResultLimit(3));
        queryParam.setMessage("earlier");

        new ReportServiceImpl().doQuery(pageId, CTRL);

        assertEquals(4, CACHE.getReportTaskResult(pageId, CTRL).getRowCount());
        // The limit note is appended after the earlier message with CRLF. The limit is shown in
        // units of ten thousand rows, so a limit of 3 shows as 0.
        assertTrue(queryParam.getMessage().startsWith("earlier\r\n本次查询超行数上限（0万行）"), queryParam.getMessage());

        String systemPage = newPage();
        ReportQueryParam systemParam = prepare(systemPage, pluginTask(CountPlugin.class));
        systemParam.getCustomParam().put("rows", 10002);
        // A system maximum of 1 gives 1 × 10000 = 10000 rows, which is also stored as the
        // control's result limit. 10002 rows then keep 10001.
        System.setProperty("report.maxQueryLimit", "1");
        try {
            new ReportServiceImpl().doQuery(systemPage, CTRL);
        } finally {
            System.clearProperty("report.maxQueryLimit");
        }
        assertEquals(10001, CACHE.getReportTaskResult(systemPage, CTRL).getRowCount());
        assertTrue(systemParam.getMessage().startsWith("本次查询超行数上限（1万行）"), systemParam.getMessage());
        assertEquals(10000, CACHE.getReportResultLimit(systemPage, CTRL).getLimitCount());
    }

    @Test
    void failuresAreReportedToThePage() {
        String expired = newPage();
        // There is a query parameter but no task parameter, which the service treats as a lost
        // cache.
        CACHE.setReportQueryParam(expired, new ReportQueryParam());
        KDBizException noTask = assertThrows(KDBizException.class, () -> new ReportServiceImpl().doQuery(expired, CTRL));
        assertEquals("缓存失效导致无法展示数据，请刷新或重新查询。", noTask.getMessage());

        String noSource = newPage();
        ReportTaskParam empty = new ReportTaskParam();
        empty.setReportName("rpt_nosource");
        // A task with neither a plugin nor a query data source fails. The same message is stored
        // as the page's exception message, progress is set to 100, and no result is cached.
        prepare(noSource, empty);
        KDBizException missing = assertThrows(KDBizException.class, () -> new ReportServiceImpl().doQuery(noSource, CTRL));
        assertEquals("没有设置报表数据源插件或没有设置报表数据源。", missing.getMessage());
        assertEquals(missing.getMessage(), CACHE.getExcptionMsg(noSource));
        assertEquals(100, CACHE.getProgress(noSource));
        assertNull(CACHE.getReportTaskResult(noSource, CTRL));

        String failing = newPage();
        prepare(failing, pluginTask(FailingPlugin.class));
        // Other plugin failures arrive wrapped: the cause's message starts with a report query
        // prefix, and the page's cached exception text includes the original "boom".
        RuntimeException error = assertThrows(RuntimeException.class, () -> new ReportServiceImpl().doQuery(failing, CTRL));
        assertTrue(error.getCause().getMessage().startsWith("报表查询错误："), error.getCause().getMessage());
        assertTrue(CACHE.getExcptionMsg(failing).contains("boom"));
    }
}
