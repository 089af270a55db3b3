/*
 * The other query paths: configured data source, tree report, tree-shaped list, large data in
 * batches, extension plugins and the concurrency limit.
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
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.IReportQueryExtPlugin;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportBatchQueryParameter;
import kd.bos.entity.report.ReportBatchQueryResult;
import kd.bos.entity.report.ReportByBatchTaskResult;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.entity.report.ds.DataSource;
import kd.bos.entity.tree.TreeNode;
import kd.bos.event.AfterQueryEvent;
import kd.bos.event.ReportQueryExtEvent;
import kd.bos.exception.KDBizException;

/**
 * Runs ReportServiceImpl.doQuery through the data-source, tree, tree-list, batch, extension and
 * limiter paths, using the shared cache from ReportTestSupport. Each test stores a task and a
 * query parameter under a fresh page id, runs the query, then reads back the cached result, tree
 * model or progress. The nested plugin and data source classes reach the service only by class
 * name, so those that must report what they saw, or be paused across threads, use static fields.
 * The limiter test sets system properties and clears them in finally blocks, because those
 * properties are shared by the whole JVM.
 */
class QueryPathsTest {

    /**
     * Named to the service by class name in the task parameter. With "S2" stored as the page's
     * other query parameter, the test expects the rows S1 and S2, so the second row comes from
     * that parameter.
     */
    public static class OrderSource implements DataSource {
        private final Object selected;

        public OrderSource(ReportQueryParam queryParam, Object selectedObj) {
            this.selected = selectedObj;
        }

        @Override
        public DataSet getDataSet() {
            return dataSet("billno", new Object[]{"S1"}, new Object[]{selected});
        }

        @Override
        public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
            // Copies the incoming list rather than adding to it, then appends billno; the test
            // expects the final column list to read fseq, billno.
            List<AbstractReportColumn> list = new ArrayList<>(columns);
            list.add(column(new ReportColumn(), "billno", "text"));
            return list;
        }
    }

    public static class DeptTreePlugin extends AbstractReportTreeDataPlugin {
        /**
         * Static because the service builds the plugin from its class name and the test never
         * holds the instance. The test reads these after doQuery to check that the plugin got the
         * cached query parameter itself and the task's other parameter.
         */
        static ReportQueryParam seenParam;
        static String seenOther;

        @Override
        public List<TreeNode> query(ReportQueryParam queryParam, String otherParam) {
            seenParam = queryParam;
            seenOther = otherParam;
            // Progress stops at 60 here; the test expects 100 once the query ends, so the final
            // value is not set by this plugin.
            getProgressRecorder().setProgress(60);
            // One root with one child; the test reads the child's text back through the cached
            // tree model.
            TreeNode root = new TreeNode("1", "总部");
            root.getChildren().add(new TreeNode("2", "分部"));
            return Arrays.asList(root);
        }
    }

    /**
     * Rows of a tree handed out of order: r2 and r1 are roots, r3 is under r1, r4 under r3.
     */
    public static class TreeListPlugin extends AbstractReportListDataPlugin {
        @Override
        public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
            // Roots carry pid "0". The test expects rows r2, r1, r3, r4 numbered 1 to 4. Roots
            // stay in the order given and each is followed by its subtree, so r2 (no children)
            // comes first and r1 is followed by r3 and then r4, even though r3 is handed out
            // before its parent.
            return dataSet("rowid,pid,name", new Object[]{"r2", "0", "b"}, new Object[]{"r3", "r1", "c"},
                    new Object[]{"r1", "0", "a"}, new Object[]{"r4", "r3", "d"});
        }
    }

    /**
     * Splits 25 keys into batches; key k is a root when k is a multiple of 5.
     */
    public static class BatchPlugin extends AbstractReportListDataPlugin {
        @Override
        public DataSet queryBatchBy(ReportQueryParam queryParam) {
            // 25 keys, which the test expects to be split into batches of 10: batches 0, 1 and 2
            // hold 10, 10 and 5 rows, and batch 3 does not exist.
            Object[][] keys = new Object[25][];
            for (int k = 0; k < keys.length; k++) {
                keys[k] = new Object[]{k};
            }
            return dataSet("k", keys);
        }

        @Override
        public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
            ReportBatchQueryInfo info = queryParam.byBatchInfo();
            List<Object[]> rows = new ArrayList<>();
            // Batch index times batch size gives the first key, e.g. batch 1 at 10 per batch
            // starts at key 10.
            int from = info.getCurrentBatchIndex() * info.getCountPerBatch();
            // The bound of 25 matches the key count, so batch 2 covers keys 20 to 24 and a batch
            // past the end yields no rows.
            for (int k = from; k < Math.min(25, from + info.getCountPerBatch()); k++) {
                // Every fifth key is a root, and each other key points at the root of its group of
                // five, e.g. k=13 gets pid r10. Batch 1 therefore holds the roots r10 and r15, the
                // two root rows the test expects.
                rows.add(new Object[]{"r" + k, k % 5 == 0 ? "0" : "r" + (k - k % 5), k});
            }
            return dataSet("rowid,pid,k", rows.toArray(new Object[0][]));
        }
    }

    public static class OnePlugin extends AbstractReportListDataPlugin {
        /**
         * Lets the test hold the query named "first" mid-run from another thread; runSuperseded
         * replaces both latches on each call, since a latch cannot be reset.
         */
        static CountDownLatch started;
        static CountDownLatch release;

        @Override
        public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
            Object name = queryParam.getCustomParam().get("name");
            // Only the query named "first" waits. Every other query, including one with no name,
            // returns at once with a single row holding the name.
            if ("first".equals(name)) {
                started.countDown();
                // Signals that the query is under way, then waits up to 10 seconds for release.
                // The result of await is not checked, so after a timeout the query simply goes on.
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // query declares no checked exceptions, so the interrupt is wrapped in an
                    // unchecked one.
                    throw new IllegalStateException(e);
                }
            }
            return dataSet("billno", new Object[]{name});
        }
    }

    /**
     * The report's own extension plugin: replaces the rows.
     */
    public static class OwnExtPlugin {
        /**
         * Discards whatever the query returned and puts a single row "own" in its place. The test
         * adds this class to the task's extension plugins by class name.
         */
        public void afterQuery(AfterQueryEvent event) {
            event.setDataSet(dataSet("billno", new Object[]{"own"}));
        }
    }

    /**
     * Registered for every report; acts only when the page asks for it.
     */
    public static class RegisteredExtPlugin implements IReportQueryExtPlugin {
        @Override
        public void afterQuery(ReportQueryExtEvent event) {
            // Acts only when the custom parameters contain this key, whatever its value. Each
            // billno gets a suffix, so "own" becomes "own+registered". The test expects exactly
            // that single value, which holds only if this plugin runs after the report's own
            // plugin; the reverse order would leave "own".
            if (event.getQueryParam().getCustomParam().containsKey("registered")) {
                List<Object[]> rows = new ArrayList<>();
                for (Row row : event.getDataSet()) {
                    rows.add(new Object[]{row.getString("billno") + "+registered"});
                }
                event.setDataSet(dataSet("billno", rows.toArray(new Object[0][])));
            }
        }
    }

    @Test
    void configuredDataSourceSuppliesRowsAndColumns() {
        String pageId = newPage();
        ReportTaskParam param = new ReportTaskParam();
        param.setReportName("rpt_datasource");
        param.setDataSource(OrderSource.class.getName());
        prepare(pageId, param);
        // The test expects this value to appear as OrderSource's second row.
        CACHE.setOtherQueryParam(pageId, "S2");

        new ReportServiceImpl().doQuery(pageId, CTRL);

        ReportTaskResult result = CACHE.getReportTaskResult(pageId, CTRL);
        // fseq comes first, although OrderSource itself only appends billno.
        assertEquals(Arrays.asList("fseq", "billno"), fieldKeys(result.getReportColumns()));
        assertEquals(Arrays.asList("S1", "S2"), values(result.getBeforeFilterResultId(), "billno"));
    }

    @Test
    void treeReportCachesTheTreeModel() {
        String pageId = newPage();
        ReportTaskParam param = pluginTask(DeptTreePlugin.class);
        param.setReportTree(true);
        // DeptTreePlugin records the query parameter and this other parameter so the test can
        // check both.
        param.setOtherParam("dept");
        ReportQueryParam queryParam = prepare(pageId, param);

        new ReportServiceImpl().doQuery(pageId, CTRL);

        assertSame(queryParam, DeptTreePlugin.seenParam);
        assertEquals("dept", DeptTreePlugin.seenOther);
        List<TreeNode> nodes = CACHE.getReportTreeModel(pageId).getTreeNodes();
        assertEquals("分部", nodes.get(0).getChildren().get(0).getText());
        // The plugin left progress at 60, so 100 means the service completes the progress on its
        // own.
        assertEquals(100, CACHE.getProgress(pageId));

        // Second case, a tree report with no plugin class: the test expects doQuery to fail, with
        // the missing-plugin message carried by the cause rather than by the thrown exception.
        String noPlugin = newPage();
        ReportTaskParam empty = new ReportTaskParam();
        empty.setReportName("rpt_tree");
        empty.setReportTree(true);
        prepare(noPlugin, empty);
        RuntimeException error = assertThrows(RuntimeException.class, () -> new ReportServiceImpl().doQuery(noPlugin, CTRL));
        assertEquals("未发现报表查询插件。", error.getCause().getMessage());
    }

    @Test
    void treeShapedListIsNumberedInTreeOrder() {
        String pageId = newPage();
        // The tree-list flag is set on the query parameter after prepare has cached it; the test
        // relies on the service reading this same object.
        prepare(pageId, pluginTask(TreeListPlugin.class, column(new ReportColumn(), "name", "text")))
                .setTreeReportList(true);

        new ReportServiceImpl().doQuery(pageId, CTRL);

        ReportTaskResult result = CACHE.getReportTaskResult(pageId, CTRL);
        // pid, isgroupnode and rowid are expected after fseq and ahead of the plugin's own name
        // column.
        assertEquals(Arrays.asList("fseq", "pid", "isgroupnode", "rowid", "name"), fieldKeys(result.getReportColumns()));
        assertEquals(Arrays.asList("r2", "r1", "r3", "r4"), values(result.getBeforeFilterResultId(), "rowid"));
        assertEquals(Arrays.asList(1, 2, 3, 4), values(result.getBeforeFilterResultId(), "fseq"));
    }

    @Test
    void largeDataIsLoadedInBatches() {
        String pageId = newPage();
        prepare(pageId, pluginTask(BatchPlugin.class));
        ReportServiceImpl service = new ReportServiceImpl();

        service.doQuery(pageId, CTRL);

        ReportTaskResult result = CACHE.getReportTaskResult(pageId, CTRL);
        assertInstanceOf(ReportByBatchTaskResult.class, result);
        assertTrue(CACHE.isLargeData(pageId));
        // 10 per batch, so batch 0 holds keys 0 to 9 and batch 1 starts at key 10.
        assertEquals(10, CACHE.getReportQueryParam(pageId).byBatchInfo().getCountPerBatch());
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), values(result.getBeforeFilterResultId(), "k"));
        assertEquals(10, values(service.doQueryByBatch(pageId, CTRL, 1), "k").get(0));
        // Uses the parameter form of doQueryByBatch, whose result carries a cache id; batch 2
        // holds the last five keys.
        ReportBatchQueryResult last = service.doQueryByBatch(new ReportBatchQueryParameter(pageId, CTRL, 2));
        assertEquals(Arrays.asList(20, 21, 22, 23, 24), values(last.getCacheId(), "k"));
        // Batch 3 would start at key 30, past the 25 keys, and a page that never ran doQuery has
        // no batches; the test expects null in both cases.
        assertNull(service.doQueryByBatch(pageId, CTRL, 3));
        assertNull(service.doQueryByBatch(new ReportBatchQueryParameter(newPage(), CTRL, 1)));

        String treePage = newPage();
        // The same plugin as a tree-shaped list: batch 1 holds the roots r10 and r15, and its
        // numbering continues after the 10 rows of batch 0, so its first fseq is 11.
        prepare(treePage, pluginTask(BatchPlugin.class)).setTreeReportList(true);
        service.doQuery(treePage, CTRL);
        ReportBatchQueryResult batch = service.doQueryByBatch(new ReportBatchQueryParameter(treePage, CTRL, 1));
        assertEquals(2, batch.getRootRowCount());
        assertEquals(11, values(batch.getCacheId(), "fseq").get(0));
    }

    @Test
    void extensionPluginsReplaceTheDataSetInOrder() {
        String pageId = newPage();
        ReportTaskParam param = pluginTask(OnePlugin.class);
        param.getPluginExtplugins().add(new Plugin(OwnExtPlugin.class.getName()));
        ReportQueryParam queryParam = prepare(pageId, param);
        // Makes RegisteredExtPlugin act. OnePlugin returns one row with no name, which
        // OwnExtPlugin then replaces before the suffix is added.
        queryParam.getCustomParam().put("registered", true);

        new ReportServiceImpl().doQuery(pageId, CTRL);

        assertEquals(Arrays.asList("own+registered"),
                values(CACHE.getReportTaskResult(pageId, CTRL).getBeforeFilterResultId(), "billno"));
    }

    @Test
    void concurrencyLimitRefusesOrSupersedesQueries() throws Exception {
        String full = newPage();
        ReportQueryParam fullParam = prepare(full, pluginTask(OnePlugin.class));
        // With the limiter maximum at 0, the test expects the first doQuery to be refused with the
        // expected message.
        System.setProperty("limiter.REPORT_QUERY_LIMIT.max", "0");
        try {
            KDBizException refused = assertThrows(KDBizException.class, () -> new ReportServiceImpl().doQuery(full, CTRL));
            assertEquals("该报表支持的并发查询任务已达上限，请稍后再试。", refused.getMessage());
            // With this custom parameter set to "false", the same page is queried despite the
            // limit and gets a cached result.
            fullParam.getCustomParam().put("bos_reportConcurrencyQueryLimit", "false");
            new ReportServiceImpl().doQuery(full, CTRL);
            assertNotNull(CACHE.getReportTaskResult(full, CTRL));
        } finally {
            // Cleared in finally because system properties are JVM-wide and would otherwise limit
            // every later test.
            System.clearProperty("limiter.REPORT_QUERY_LIMIT.max");
        }

        System.setProperty("limiter.REPORT_QUERY_LIMIT.singleUser", "true");
        try {
            String first = newPage();
            String second = newPage();
            // On different pages, the older query is expected to end: its future fails with the
            // termination message as the cause, and nothing is cached for that page.
            ExecutionException superseded = assertThrows(ExecutionException.class,
                    () -> runSuperseded(first, second, "rpt_superseded_other"));
            assertEquals("该报表进行的查询任务已经被终止。", superseded.getCause().getMessage());
            assertNull(CACHE.getReportTaskResult(first, CTRL));

            String same = newPage();
            // On the same page, no exception is expected, and the cached rows are those of the
            // second query.
            runSuperseded(same, same, "rpt_superseded_same");
            assertEquals(Arrays.asList("second"), values(CACHE.getReportTaskResult(same, CTRL).getBeforeFilterResultId(), "billno"));
        } finally {
            System.clearProperty("limiter.REPORT_QUERY_LIMIT.singleUser");
        }
    }

    /**
     * Starts a query on the first page in another thread, runs a newer query of the same user and
     * report on the second page while the first waits, then lets the first finish.
     */
    private static void runSuperseded(String firstPage, String secondPage, String report) throws Exception {
        // Fresh latches for each call, because each one is used up after a single count.
        OnePlugin.started = new CountDownLatch(1);
        OnePlugin.release = new CountDownLatch(1);
        ReportTaskParam firstTask = pluginTask(OnePlugin.class);
        firstTask.setReportName(report);
        prepare(firstPage, firstTask).getCustomParam().put("name", "first");
        // The first query runs on the common pool. Waiting on started ensures it is inside the
        // plugin, and still running, before the second query begins.
        CompletableFuture<Void> firstQuery = CompletableFuture.runAsync(() -> new ReportServiceImpl().doQuery(firstPage, CTRL));
        assertTrue(OnePlugin.started.await(10, TimeUnit.SECONDS));
        ReportTaskParam secondTask = pluginTask(OnePlugin.class);
        secondTask.setReportName(report);
        ReportQueryParam secondParam = new ReportQueryParam();
        secondParam.getCustomParam().put("name", "second");
        // The second page's parameters are stored directly; when both pages are the same, this
        // overwrites the first query's cached task and query parameters.
        CACHE.setReportTaskParam(secondPage, CTRL, secondTask);
        CACHE.setReportQueryParam(secondPage, secondParam);
        Thread second = new Thread(() -> new ReportServiceImpl().doQuery(secondPage, CTRL));
        second.start();
        // join lets the second query finish completely before the first is released.
        second.join();
        OnePlugin.release.countDown();
        // get rethrows any failure of the first query as ExecutionException, which the
        // different-page case expects, and it gives up after 10 seconds rather than hanging.
        firstQuery.get(10, TimeUnit.SECONDS);
    }
}
