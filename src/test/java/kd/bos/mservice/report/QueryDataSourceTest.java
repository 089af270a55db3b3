/*
 * Query data source reports on the H2 database, full column lists from form metadata, and the
 * concurrency scene configured for a report.
 */
package kd.bos.mservice.report;

import static kd.bos.mservice.report.ReportTestSupport.CACHE;
import static kd.bos.mservice.report.ReportTestSupport.CTRL;
import static kd.bos.mservice.report.ReportTestSupport.column;
import static kd.bos.mservice.report.ReportTestSupport.fieldKeys;
import static kd.bos.mservice.report.ReportTestSupport.newPage;
import static kd.bos.mservice.report.ReportTestSupport.pluginTask;
import static kd.bos.mservice.report.ReportTestSupport.prepare;
import static kd.bos.mservice.report.ReportTestSupport.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.DynamicReportColumnEvent;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.MulBasedataReportColumn;
import kd.bos.entity.report.ReportBaseDataFilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportResultLimit;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.entity.report.queryds.ReportFilterField;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportOperationColumn;

/**
 * Runs reports whose task names the demo_order query data source rather than a plugin, so the
 * service reads the entity itself using the columns' data indexes.
 */
class QueryDataSourceTest {

    /**
     * Its query returns null. As dynamic columns it adds dyn1 and a second billno, and the column
     * listing must still show billno once.
     */
    public static class ColumnsPlugin extends AbstractReportListDataPlugin {
        @Override
        public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
            return null;
        }

        @Override
        public void getDynamicColumns(DynamicReportColumnEvent event) {
            event.getColumns().add(column(new ReportColumn(), "dyn1", "text"));
            event.getColumns().add(column(new ReportColumn(), "billno", "text"));
        }
    }

    /**
     * Not a plugin subclass. fullColumnListsAddPluginColumnsOnce expects its dyn2 to follow the
     * plugin's dyn1.
     */
    public static class ColumnsExtPlugin {
        public void getDynamicColumns(DynamicReportColumnEvent event) {
            event.getColumns().add(column(new DecimalReportColumn(), "dyn2", "amount"));
        }
    }

    @BeforeAll
    static void loadData() throws Exception {
        ReportTestSupport.loadTestData();
    }

    /**
     * The data index is the entity property path the query data source selects, for example
     * customer.name. Columns without one leave nothing to select.
     */
    private static ReportColumn indexed(ReportColumn column, String fieldKey, String dataIndex) {
        column.setFieldKey(fieldKey);
        column.setDateIndex(dataIndex);
        return column;
    }

    private static ReportTaskParam orderTask(ReportColumn... columns) {
        ReportTaskParam param = new ReportTaskParam();
        param.setReportName("rpt_order");
        param.setQueryDataSource("demo_order");
        param.getColumns().addAll(Arrays.asList(columns));
        return param;
    }

    /**
     * A filter needs both parts: a filter field that maps the key to a demo_order property, and a
     * filter item on that same key. The key, not the property, links them.
     */
    private static ReportQueryParam filterOn(ReportQueryParam queryParam, String key, String field, Object value, CompareTypeEnum compare) {
        queryParam.getReportFilterFieldConfig().getReportFilterFields().add(new ReportFilterField(key, "demo_order", field, null));
        queryParam.getFilter().getFilterItems().add(new FilterItemInfo(key, value, compare.getId()));
        return queryParam;
    }

    /**
     * Only the id is set, which is what the filters compare base data records by.
     */
    private static DynamicObject record(String entity, long id) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        object.set("id", id);
        return object;
    }

    private static List<Object> billnos(String pageId) {
        List<Object> billnos = values(CACHE.getReportTaskResult(pageId, CTRL).getBeforeFilterResultId(), "billno");
        // The bill numbers are sorted as strings so the assertions do not depend on the order the
        // database returns rows in.
        Collections.sort(billnos, (a, b) -> a.toString().compareTo(b.toString()));
        return billnos;
    }

    @Test
    void queryDataSourceSelectsFilteredColumnsFromTheEntity() throws Exception {
        DecimalReportColumn amount = (DecimalReportColumn) indexed(new DecimalReportColumn(), "amount", "amount");
        amount.setSummary(1);
        String pageId = newPage();
        ReportQueryParam queryParam = prepare(pageId, orderTask(indexed(new ReportColumn(), "billno", "billno"), amount,
                indexed(new ReportColumn(), "custname", "customer.name"), indexed(new ReportColumn(), "product", "entry.product"),
                indexed(new MulBasedataReportColumn(), "tags", "tags")));
        filterOn(queryParam, "cust", "customer", record("demo_customer", 1), CompareTypeEnum.EQUAL);
        filterOn(queryParam, "from", "bizdate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-01"), CompareTypeEnum.GREATEROREQUAL);
        // The common filter for the entity and the custom QFilter narrow the selection together
        // with the filter items.
        queryParam.getFilter().setCommFilter("demo_order", new QFilter("billno", "!=", "SO-9"));
        queryParam.getCustomFilter().add(new QFilter("amount", "<", 1000));

        new ReportServiceImpl().doQuery(pageId, CTRL);

        ReportTaskResult result = CACHE.getReportTaskResult(pageId, CTRL);
        String cacheId = result.getBeforeFilterResultId();
        // SO-1 appears twice because selecting entry.product gives one row per entry line; three
        // rows carry three entry ids.
        assertEquals(Arrays.asList("SO-1", "SO-1", "SO-3"), billnos(pageId));
        List<Object> entryIds = new ArrayList<>(values(cacheId, "entry.id"));
        assertEquals(3, entryIds.size());
        assertEquals(Arrays.asList("Acme", "Acme", "Acme"), values(cacheId, "customer.name"));
        // The multi base data column is selected as tags.fbasedataid, and both SO-1 rows carry the
        // joined ids "1,2".
        assertEquals(2, Collections.frequency(values(cacheId, "tags.fbasedataid"), "1,2"));
        // Result columns keep their field keys, not their data indexes, with fseq in front.
        assertEquals(Arrays.asList("fseq", "billno", "amount", "custname", "product", "tags"), fieldKeys(result.getReportColumns()));
        assertEquals(0, new BigDecimal("275.25").compareTo((BigDecimal) result.getSummaryValueMap().get("amount")));
    }

    @Test
    void multiValueAndPermissionFiltersAndTheRowLimit() {
        String tagged = newPage();
        DynamicObjectCollection tags = new DynamicObjectCollection();
        tags.add(record("demo_tag", 2));
        // EQUAL with a collection of records matches orders that carry tag 2.
        filterOn(prepare(tagged, orderTask(indexed(new ReportColumn(), "billno", "billno"))), "tag", "tags", tags, CompareTypeEnum.EQUAL);
        new ReportServiceImpl().doQuery(tagged, CTRL);
        assertEquals(Arrays.asList("SO-1", "SO-2"), billnos(tagged));

        String named = newPage();
        tags.add(record("demo_tag", 1));
        // The two filters combine: the tags IN {2, 1} and the tag name "red" leave only SO-1.
        filterOn(filterOn(prepare(named, orderTask(indexed(new ReportColumn(), "billno", "billno"))), "tag", "tags", tags,
                CompareTypeEnum.IN), "tagname", "tags.name", "red", CompareTypeEnum.EQUAL);
        new ReportServiceImpl().doQuery(named, CTRL);
        assertEquals(Arrays.asList("SO-1"), billnos(named));

        String colored = newPage();
        // Under IN, the comma-separated string is split into the values a and c.
        filterOn(prepare(colored, orderTask(indexed(new ReportColumn(), "billno", "billno"))), "color", "colors", "a,c", CompareTypeEnum.IN);
        new ReportServiceImpl().doQuery(colored, CTRL);
        assertEquals(Arrays.asList("SO-1", "SO-3"), billnos(colored));

        String permitted = newPage();
        ReportQueryParam permittedParam = prepare(permitted, orderTask(indexed(new ReportColumn(), "billno", "billno"),
                indexed(new ReportColumn(), "customer", "customer")));
        // The permission filter is linked through the filter field key "cust" and limits customers
        // to number C002, which leaves SO-2.
        permittedParam.getReportFilterFieldConfig().getReportFilterFields().add(new ReportFilterField("cust", "demo_order", "customer", null));
        permittedParam.getFilter().getBdRightQFilters().add(new ReportBaseDataFilterInfo("cust", "demo_customer",
                Arrays.asList(new QFilter("number", "=", "C002"))));
        new ReportServiceImpl().doQuery(permitted, CTRL);
        assertEquals(Arrays.asList("SO-2"), billnos(permitted));

        String limited = newPage();
        ReportQueryParam limitedParam = prepare(limited, orderTask(indexed(new ReportColumn(), "billno", "billno")));
        // The same one-past rule holds here as for plugins: a limit of 1 keeps 2 rows and adds the
        // limit note.
        CACHE.setReportResultLimit(limited, CTRL, new ReportResultLimit(1));
        new ReportServiceImpl().doQuery(limited, CTRL);
        assertEquals(2, CACHE.getReportTaskResult(limited, CTRL).getRowCount());
        assertEquals(true, limitedParam.getMessage().startsWith("本次查询超行数上限"));
    }

    @Test
    void misconfiguredQueryDataSourcesFail() {
        String noIndex = newPage();
        // The column has no data index, so there are no fields to query and the service refuses.
        prepare(noIndex, orderTask(column(new ReportColumn(), "billno", "text")));
        KDBizException noFields = assertThrows(KDBizException.class, () -> new ReportServiceImpl().doQuery(noIndex, CTRL));
        assertEquals("没有配置查询数据源字段。", noFields.getMessage());

        String badField = newPage();
        // A filter field on a property the entity lacks fails with a message naming that property.
        filterOn(prepare(badField, orderTask(indexed(new ReportColumn(), "billno", "billno"))), "x", "nosuch", "1", CompareTypeEnum.EQUAL);
        KDBizException missing = assertThrows(KDBizException.class, () -> new ReportServiceImpl().doQuery(badField, CTRL));
        assertEquals("字段nosuch不存在。", missing.getMessage());
    }

    @Test
    void fullColumnListsAddPluginColumnsOnce() throws Exception {
        ReportServiceImpl service = new ReportServiceImpl();

        // The JSON lists leaf columns only: the configured billno and amount, then dyn1 and dyn2.
        // The plugin's repeated billno is not added again.
        JsonNode json = new ObjectMapper().readTree(service.fetchRptAllColumns("rpt_cols"));
        List<String> keys = new ArrayList<>();
        json.forEach(node -> keys.add(node.get("fieldKey").asText()));
        assertEquals(Arrays.asList("billno", "amount", "dyn1", "dyn2"), keys);

        // The serialized form keeps the tree and the column kinds: five top-level entries, with a
        // group holding a decimal column at 1, an operation column at 2, and dyn1 and dyn2 at 3
        // and 4.
        byte[] bytes = Base64.getDecoder().decode(service.fetchRptAllColumnsPreservingType("rpt_cols"));
        @SuppressWarnings("unchecked")
        List<AbstractReportColumn> columns = (List<AbstractReportColumn>) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
        assertEquals(5, columns.size());
        assertInstanceOf(DecimalReportColumn.class, ((ReportColumnGroup) columns.get(1)).getChildren().get(0));
        assertInstanceOf(ReportOperationColumn.class, columns.get(2));
        assertInstanceOf(DecimalReportColumn.class, columns.get(4));
        assertEquals(Arrays.asList("dyn1", "dyn2"), fieldKeys(columns.subList(3, 5)));
    }

    @Test
    void concurrencySceneComesFromTheReportLimitConfig() {
        String limitedPage = newPage();
        ReportTaskParam limitedTask = pluginTask(QueryPathsTest.OnePlugin.class);
        limitedTask.setReportName("rpt_limited");
        prepare(limitedPage, limitedTask);
        String otherPage = newPage();
        prepare(otherPage, pluginTask(QueryPathsTest.OnePlugin.class));
        // The limiter key comes from the report name, so rpt_limited is looked up as
        // RPT_LIMITED_SCENE. A max of 0 refuses that report, while otherPage, under another name,
        // still runs.
        System.setProperty("limiter.RPT_LIMITED_SCENE.max", "0");
        try {
            KDBizException refused = assertThrows(KDBizException.class, () -> new ReportServiceImpl().doQuery(limitedPage, CTRL));
            assertEquals("该报表支持的并发查询任务已达上限，请稍后再试。", refused.getMessage());
            new ReportServiceImpl().doQuery(otherPage, CTRL);
        } finally {
            System.clearProperty("limiter.RPT_LIMITED_SCENE.max");
        }
    }
}
