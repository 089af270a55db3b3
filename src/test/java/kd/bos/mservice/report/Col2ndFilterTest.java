/*
 * The second-pass column header filter and sort on a cached report result: plain, base data,
 * item-class and flex columns, tree-shaped lists, large data, the AlgoX filter and an expired cache.
 */
package kd.bos.mservice.report;

import static kd.bos.mservice.report.ReportTestSupport.CACHE;
import static kd.bos.mservice.report.ReportTestSupport.CTRL;
import static kd.bos.mservice.report.ReportTestSupport.column;
import static kd.bos.mservice.report.ReportTestSupport.dataSet;
import static kd.bos.mservice.report.ReportTestSupport.newPage;
import static kd.bos.mservice.report.ReportTestSupport.pluginTask;
import static kd.bos.mservice.report.ReportTestSupport.prepare;
import static kd.bos.mservice.report.ReportTestSupport.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.Col2ndFilterOption;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.FlexReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportFieldSort;
import kd.bos.entity.report.ReportFilterConfig;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.entity.report.SortType;
import kd.bos.entity.report.TreeDataMode;
import kd.bos.exception.KDBizException;

/**
 * Each test builds a new page, so each test has its own cached task, query parameter and result
 * under the shared control id. Second-pass filters reach the service through the
 * Col2ndFilterOption stored for that control.
 */
class Col2ndFilterTest {

    /**
     * Four sales rows; counts its queries.
     */
    public static class SalesPlugin extends AbstractReportListDataPlugin {
        /**
         * Static and shared by every test in the class. Tests compare it before and after their
         * own calls rather than with a fixed number, because test order is not set.
         */
        static int queries;

        @Override
        public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
            queries++;
            // The rows are picked for the filters below. "so-3" is the only lower-case bill
            // number, SO-2 has the only null note, and the amounts total 100 + 250.50 + 75.25 +
            // 300 = 725.75. Customer, item and flexcol hold ids that point into the loaded test
            // data.
            return dataSet("billno,amount,customer,item,itemtype,flexcol,note",
                    new Object[]{"SO-1", new BigDecimal("100.00"), 1L, 1L, "demo_customer", 101L, "x"},
                    new Object[]{"SO-2", new BigDecimal("250.50"), 2L, 1L, "demo_supplier", 102L, null},
                    new Object[]{"so-3", new BigDecimal("75.25"), 3L, 2L, "demo_supplier", 101L, "y"},
                    new Object[]{"SO-4", new BigDecimal("300.00"), 1L, 2L, "demo_customer", 102L, "z"});
        }
    }

    @BeforeAll
    static void loadData() throws Exception {
        // Loads the base data and flex tables that the base data, item-class and flex filters read
        // their display values from.
        ReportTestSupport.loadTestData();
    }

    /**
     * expandFlex sets the flex column's expandBaseProp, which changes the flex keys a filter may
     * use; see flexcol___A03___number below.
     */
    private static ReportTaskParam salesTask(boolean expandFlex) {
        DecimalReportColumn amount = column(new DecimalReportColumn(), "amount", "amount");
        // Summary 1 makes the second pass total amount over the filtered rows too, which the first
        // test checks.
        amount.setSummary(1);
        ReportColumn customer = column(new ReportColumn(), "customer", "basedata");
        // customer names its entity, so filters on it compare demo_customer's display properties,
        // not the raw id. item names no entity, and its rows pair with itemtype, which holds an
        // entity name per row.
        customer.setEntityId("demo_customer");
        FlexReportColumn flex = column(new FlexReportColumn(), "flexcol", "flex");
        flex.setExpandBaseProp(expandFlex);
        ReportTaskParam param = pluginTask(SalesPlugin.class, column(new ReportColumn(), "billno", "text"), amount,
                customer, column(new ReportColumn(), "item", "basedata"), column(new ReportColumn(), "itemtype", "text"),
                flex, column(new ReportColumn(), "note", "text"));
        param.setReportName("rpt_sales");
        return param;
    }

    private static FilterItemInfo item(String field, CompareTypeEnum compare, Object value) {
        // FilterItemInfo takes the compare type as its id, not as the enum.
        return new FilterItemInfo(field, value, compare.getId());
    }

    private static Col2ndFilterOption option(ReportQueryParam queryParam, String[] orderbys, FilterItemInfo... items) {
        // The option is stored in the query parameter's map keyed by CTRL, so a later call
        // replaces the earlier option for the control. refilter relies on this.
        Col2ndFilterOption option = new Col2ndFilterOption(Arrays.asList(items), orderbys);
        queryParam.getFilter().getCol2ndFilterOptions().put(CTRL, option);
        return option;
    }

    /**
     * Applies the filter items again on the cached result, without the main query.
     */
    private static List<Object> refilter(String pageId, String[] orderbys, FilterItemInfo... items) {
        // Only2ndFilter makes doQuery work on the cached result without calling the plugin again.
        // compareTypesOnTextAndNumberColumns checks this through the query counter.
        option(CACHE.getReportQueryParam(pageId), orderbys, items).setOnly2ndFilter(true);
        new ReportServiceImpl().doQuery(pageId, CTRL);
        return filtered(pageId, "billno");
    }

    private static List<Object> filtered(String pageId, String field) {
        // The second-pass rows sit under their own cache id, apart from the before-filter result
        // id.
        return values(CACHE.getReportTaskResult(pageId, CTRL).getFilter2ndResultId(), field);
    }

    private static String salesPage(boolean expandFlex) {
        String pageId = newPage();
        prepare(pageId, salesTask(expandFlex));
        new ReportServiceImpl().doQuery(pageId, CTRL);
        return pageId;
    }

    @Test
    void filterAndSortGiveTheSecondPassResult() {
        String pageId = newPage();
        ReportQueryParam queryParam = prepare(pageId, salesTask(false));
        // LIKE "SO" drops "so-3", since matching is case-sensitive unless set otherwise. GREATER
        // 90 keeps 100, 250.50 and 300, and sorting amount desc gives SO-4, SO-2, SO-1.
        option(queryParam, new String[]{"amount desc"}, item("billno", CompareTypeEnum.LIKE, "SO"),
                item("amount", CompareTypeEnum.GREATER, "90"));

        new ReportServiceImpl().doQuery(pageId, CTRL);

        ReportTaskResult result = CACHE.getReportTaskResult(pageId, CTRL);
        assertEquals(Arrays.asList("SO-4", "SO-2", "SO-1"), filtered(pageId, "billno"));
        assertEquals(3, result.getFilter2ndRowCount());
        // 300 + 250.50 + 100 = 650.50. compareTo is used because BigDecimal.equals also compares
        // scale.
        assertEquals(0, new BigDecimal("650.50").compareTo((BigDecimal) result.getFilter2ndSummaryValueMap().get("amount")));
        // The main result still counts all 4 rows; only the second-pass count drops to 3.
        assertEquals(4, result.getRowCount());
    }

    @Test
    void compareTypesOnTextAndNumberColumns() {
        String pageId = salesPage(false);
        // The query count after the first query; every refilter below must leave it unchanged.
        int queries = SalesPlugin.queries;
        String[] byBillno = {"billno"};
        // EQUAL and NOTEQUAL compare whole values. LEFTLIKE matches a prefix and RIGHTLIKE a
        // suffix, so "3" finds only "so-3".
        assertEquals(Arrays.asList("SO-2"), refilter(pageId, byBillno, item("billno", CompareTypeEnum.EQUAL, "SO-2")));
        assertEquals(Arrays.asList("SO-1", "SO-2", "SO-4"), refilter(pageId, byBillno, item("billno", CompareTypeEnum.NOTEQUAL, "so-3")));
        assertEquals(Arrays.asList("SO-1", "SO-2", "SO-4"), refilter(pageId, byBillno, item("billno", CompareTypeEnum.LEFTLIKE, "SO")));
        assertEquals(Arrays.asList("so-3"), refilter(pageId, byBillno, item("billno", CompareTypeEnum.RIGHTLIKE, "3")));
        // LESS is strict: 100.00 is not below 100, so only 75.25 is left.
        assertEquals(Arrays.asList("so-3"), refilter(pageId, byBillno, item("amount", CompareTypeEnum.LESS, "100")));
        // ISNULL keeps SO-2, the only row whose note is null.
        assertEquals(Arrays.asList("SO-2"), refilter(pageId, byBillno, item("note", CompareTypeEnum.ISNULL, null)));
        assertEquals(Arrays.asList("SO-1", "so-3"), refilter(pageId, byBillno, item("note", CompareTypeEnum.IN, Arrays.asList("x", "y"))));
        assertEquals(queries, SalesPlugin.queries);

        // With orm.opt.ignorecase set, LIKE "so" also matches the upper-case bill numbers. The
        // billno sort still puts "so-3" last, because 'S' sorts before 's'.
        System.setProperty("orm.opt.ignorecase", "true");
        try {
            assertEquals(Arrays.asList("SO-1", "SO-2", "SO-4", "so-3"), refilter(pageId, byBillno, item("billno", CompareTypeEnum.LIKE, "so")));
        } finally {
            // Clearing the property in finally keeps it from leaking into later tests.
            System.clearProperty("orm.opt.ignorecase");
        }
    }

    @Test
    void earlierResultsConfiguredSortsAndReset() {
        String pageId = salesPage(false);
        // This first pass keeps SO-1, SO-2 and SO-4, whose amounts are above 90.
        refilter(pageId, null, item("amount", CompareTypeEnum.GREATER, "90"));
        Col2ndFilterOption narrower = option(CACHE.getReportQueryParam(pageId), null, item("amount", CompareTypeEnum.LESS, "260"));
        // BaseCol2FilterResult applies the new item to the previous second-pass rows. LESS 260 on
        // 100, 250.50 and 300 leaves SO-1 and SO-2, whereas on the full data so-3 would stay as
        // well.
        narrower.setBaseCol2FilterResult(true);
        narrower.setOnly2ndFilter(true);
        new ReportServiceImpl().doQuery(pageId, CTRL);
        assertEquals(Arrays.asList("SO-1", "SO-2"), filtered(pageId, "billno"));

        ReportQueryParam queryParam = CACHE.getReportQueryParam(pageId);
        // With every option removed, the configured field sort alone still yields a second-pass
        // result: amount desc gives 300, 250.50, 100, 75.25.
        queryParam.getFilter().getCol2ndFilterOptions().clear();
        ReportFilterConfig config = new ReportFilterConfig();
        config.getFieldSorts().add(new ReportFieldSort("amount", SortType.DESC));
        queryParam.getFilter().setReportFilterConfig(config);
        new ReportServiceImpl().doQuery(pageId, CTRL);
        assertEquals(Arrays.asList("SO-4", "SO-2", "SO-1", "so-3"), filtered(pageId, "billno"));

        // With neither options nor a sort config, doQuery leaves no second-pass result id at all.
        queryParam.getFilter().setReportFilterConfig(null);
        new ReportServiceImpl().doQuery(pageId, CTRL);
        assertNull(CACHE.getReportTaskResult(pageId, CTRL).getFilter2ndResultId());
    }

    @Test
    void baseDataAndItemClassColumnsMatchTheirDisplayProperties() {
        String pageId = salesPage(false);
        // LIKE on a base data column matches text of the customer's record rather than its id, and
        // the test data gives a match to SO-1 and SO-4 (customer 1).
        assertEquals(Arrays.asList("SO-1", "SO-4"), refilter(pageId, new String[]{"billno"}, item("customer", CompareTypeEnum.LIKE, "Acm")));
        assertEquals(Arrays.asList("so-3", "SO-2"), refilter(pageId, new String[]{"customer desc"},
                item("customer", CompareTypeEnum.NOTEQUAL, "C001")));

        // Each row's item id is looked up in the entity named by that row's itemtype, so item 2
        // resolves differently for so-3 (demo_supplier) and SO-4 (demo_customer).
        assertEquals(Arrays.asList("so-3"), refilter(pageId, null, item("item", CompareTypeEnum.LIKE, "Hoo")));
        // Items combine with AND: IN narrows to the demo_customer rows SO-1 and SO-4, then LIKE
        // "Glo" keeps SO-4.
        assertEquals(Arrays.asList("SO-4"), refilter(pageId, null, item("itemtype", CompareTypeEnum.IN, Arrays.asList("demo_customer")),
                item("item", CompareTypeEnum.LIKE, "Glo")));
    }

    @Test
    void flexItemsReadTheFlexDataTables() {
        String pageId = salesPage(false);
        String[] byBillno = {"billno"};
        // A flex key is the column key, three underscores, then a flex property. The values come
        // from the flex data of id 101 (SO-1, so-3) and id 102 (SO-2, SO-4).
        assertEquals(Arrays.asList("SO-1", "so-3"), refilter(pageId, byBillno, item("flexcol___A01", CompareTypeEnum.EQUAL, "North")));
        assertEquals(Arrays.asList("SO-1", "so-3"), refilter(pageId, byBillno, item("flexcol___A02", CompareTypeEnum.GREATER, "5")));
        assertEquals(Arrays.asList("SO-2", "SO-4"), refilter(pageId, byBillno, item("flexcol___A03", CompareTypeEnum.LIKE, "Init")));
        assertEquals(Arrays.asList("SO-2", "SO-4"), refilter(pageId, byBillno, item("flexcol___A04", CompareTypeEnum.EQUAL, "Large")));
        // With no items and only a sort, A01 desc puts the 102 rows first, and each pair keeps its
        // original order.
        assertEquals(Arrays.asList("SO-2", "SO-4", "SO-1", "so-3"), refilter(pageId, new String[]{"flexcol___A01 desc"}));
        // An item on the bare flex column key leaves all four rows.
        assertEquals(Arrays.asList("SO-1", "SO-2", "SO-4", "so-3"), refilter(pageId, byBillno, item("flexcol", CompareTypeEnum.EQUAL, "North")));

        // With expandBaseProp on, a flex property that refers to base data takes a further
        // ___number part, so the filter compares that record's number.
        String expanded = salesPage(true);
        assertEquals(Arrays.asList("SO-1", "so-3"), refilter(expanded, byBillno, item("flexcol___A03___number", CompareTypeEnum.EQUAL, "C002")));
    }

    @Test
    void treeListsKeepAncestorsUnlessFlat() {
        String pageId = newPage();
        // Marks the list as tree-shaped; the tree plugin's rows carry rowid values such as r1 and
        // r4.
        prepare(pageId, pluginTask(QueryPathsTest.TreeListPlugin.class, column(new ReportColumn(), "name", "text")))
                .setTreeReportList(true);
        new ReportServiceImpl().doQuery(pageId, CTRL);

        option(CACHE.getReportQueryParam(pageId), null, item("name", CompareTypeEnum.EQUAL, "d")).setOnly2ndFilter(true);
        new ReportServiceImpl().doQuery(pageId, CTRL);
        // In the default tree mode, the matching row r4 comes back with its ancestors r1 and r3,
        // and fseq is numbered afresh from 1 over the filtered rows.
        assertEquals(Arrays.asList("r1", "r3", "r4"), filtered(pageId, "rowid"));
        assertEquals(Arrays.asList(1, 2, 3), filtered(pageId, "fseq"));

        // FLAT mode keeps only the matching row, so fseq holds just 1.
        option(CACHE.getReportQueryParam(pageId), null, item("name", CompareTypeEnum.EQUAL, "d")).setCol2ndResultMode(TreeDataMode.FLAT);
        new ReportServiceImpl().doQuery(pageId, CTRL);
        assertEquals(Arrays.asList("r4"), filtered(pageId, "rowid"));
        assertEquals(Arrays.asList(1), filtered(pageId, "fseq"));
    }

    @Test
    void largeDataLoadsTheRemainingBatchesFirst() {
        String pageId = newPage();
        ReportQueryParam queryParam = prepare(pageId, pluginTask(QueryPathsTest.BatchPlugin.class, column(new ReportColumn(), "k", "integer")));
        // The second pass first loads every remaining batch and then filters. The assertions
        // expect 12 keys above 12 with 24 first, so a key of 24 lies outside the first batch's
        // rows.
        option(queryParam, new String[]{"k desc"}, item("k", CompareTypeEnum.GREATER, "12"));

        new ReportServiceImpl().doQuery(pageId, CTRL);

        List<Object> keys = filtered(pageId, "k");
        assertEquals(12, keys.size());
        assertEquals(24, keys.get(0));
    }

    @Test
    void algoXFilterMatchesTheInProcessFilter() {
        String pageId = salesPage(false);
        ReportTaskResult result = CACHE.getReportTaskResult(pageId, CTRL);
        List<FilterItemInfo> items = Arrays.asList(item("amount", CompareTypeEnum.GREATER, "90"), item("customer", CompareTypeEnum.EQUAL, "C001"));
        String[] orderbys = {"amount desc"};
        // Both filters get the same before-filter cache id, columns, items and sort, with null as
        // the second argument.
        List<Object> plain = billnos(new CacheDataFilter().filterAndSort(result.getBeforeFilterResultId(), null,
                result.getReportColumnList(), items, orderbys));
        List<Object> algoX = billnos(new CacheDataXFilter().filterAndSort(result.getBeforeFilterResultId(), null,
                result.getReportColumnList(), items, orderbys));
        // amount > 90 with customer C001 leaves SO-1 (100) and SO-4 (300); amount desc gives SO-4,
        // SO-1.
        assertEquals(Arrays.asList("SO-4", "SO-1"), algoX);
        assertEquals(plain, algoX);
    }

    /**
     * Collects bill numbers in the data set's order, so the comparison checks order as well as
     * contents.
     */
    private static List<Object> billnos(DataSet dataSet) {
        List<Object> billnos = new ArrayList<>();
        for (Row row : dataSet) {
            billnos.add(row.get("billno"));
        }
        return billnos;
    }

    @Test
    void expiredCachedRowsAskForANewQuery() {
        String pageId = newPage();
        prepare(pageId, salesTask(false));
        // The stored result points at a cache id that holds no rows, standing for cached data that
        // has expired.
        CACHE.setReportTaskResult(pageId, CTRL, new ReportTaskResult("expired-id", salesTask(false).getColumns()));
        KDBizException expired = assertThrows(KDBizException.class,
                () -> refilter(pageId, null, item("billno", CompareTypeEnum.EQUAL, "SO-1")));
        // The second pass fails with a business exception carrying this message instead of reading
        // rows that are gone.
        assertEquals("界面访问超时，请重新查询或刷新。", expired.getMessage());
    }
}
