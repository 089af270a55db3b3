/*
 * Runs report queries for one page and report control. It reads the cached task and query
 * parameters, then picks a path: tree query, batched large-data list, or normal list. The result
 * DataSet is cached, and progress, columns, summaries and row-limit messages are written to the
 * report cache. List data comes from a query plugin, from a query data source entity (filters and
 * selected fields built here), or from a configured DataSource; extension plugins may then replace
 * the DataSet. After each main query, a second-pass column filter and sort re-filters the cached
 * result. The concurrency limiter, the distributed cache and two ThreadCache keys let
 * setReportTaskResult drop the result of a query that a newer query by the same user on the same
 * report has superseded.
 */
package kd.bos.mservice.report;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.RowUtil;
import kd.bos.algo.exception.AlgoExceedAllowMaxRows4SortException;
import kd.bos.algo.exception.AlgoExceedAllowMaxRowsToDiskException;
import kd.bos.bdsync.BDSyncThreadContext;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.capacity.limiter.CapacityErrorCode;
import kd.bos.capacity.limiter.CapacityLimiter;
import kd.bos.capacity.limiter.CapacityScene;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.splittingread.RW;
import kd.bos.db.splittingread.RWContext;
import kd.bos.db.splittingread.RWScenes;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.JavaTypeParseChecker;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.Col2ndFilterOption;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.DynamicReportColumnEvent;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IProgressRecorder;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.IReportListDataPlugin;
import kd.bos.entity.report.MulBasedataReportColumn;
import kd.bos.entity.report.ReportBaseDataFilterInfo;
import kd.bos.entity.report.ReportBatchLoadInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportBatchQueryParameter;
import kd.bos.entity.report.ReportBatchQueryResult;
import kd.bos.entity.report.ReportByBatchTaskResult;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportException;
import kd.bos.entity.report.ReportFieldSort;
import kd.bos.entity.report.ReportFilterConfig;
import kd.bos.entity.report.ReportQueryBuilder;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportResultLimit;
import kd.bos.entity.report.ReportServiceProxyPlugin;
import kd.bos.entity.report.ReportSysPublicParameter;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.entity.report.ReportTreeBatchLoadInfo;
import kd.bos.entity.report.ReportTreeByBatchTaskResult;
import kd.bos.entity.report.TreeDataMode;
import kd.bos.entity.report.TreeModel;
import kd.bos.entity.report.ds.DataSource;
import kd.bos.entity.report.queryds.ReportFilterField;
import kd.bos.entity.report.queryds.ReportFilterFieldConfig;
import kd.bos.entity.tree.TreeNode;
import kd.bos.event.AfterQueryEvent;
import kd.bos.event.ReportQueryExtEvent;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ControlTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.lang.Lang;
import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportForm;
import kd.bos.report.ReportList;
import kd.bos.report.ReportOperationColumn;
import kd.bos.report.ReportQuery;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.utils.DbTypeConverter;
import kd.bos.utils.LogPrintUtil;
import kd.sdk.kingscript.host.HostObjectUtil;

/**
 * 报表本地服务接口实现。
 */
public class ReportServiceImpl implements ReportService {
    /**
     * Registration key handed to ReportQueryExtPluginProxy in exeDataSetExtPlugins; every report
     * DataSet passes through the plugins registered under it.
     */
    private static final String BOS_REPORT_QUERY = "BOS_REPORT_QUERY";
    /**
     * Distributed cache keyed by account, user, report and "query". It holds the concurrent id and
     * page id of the latest limited query; recordConcurrencyLimitId writes it and
     * setReportTaskResult reads it.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("report-cache-concurrentlimit", new DistributeCacheHAPolicy());
    /**
     * Page cache read only in doQuery, to see whether the page asked for a direct Excel export;
     * that export path skips the concurrency limiter.
     */
    private static DistributeSessionlessCache pageCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("form-pagecache", new DistributeCacheHAPolicy(true, true));
    private static final Log log = LogFactory.getLog(ReportServiceImpl.class);
    /**
     * Shared 60px width used for the synthetic sequence and tree columns added by this class.
     */
    private static final LocaleString width = new LocaleString("60px");
    private static final String BOS_MSERVICE_REPORT = "bos-mservice-report";
    private static final String ROWID = "rowid";
    private static final String SPAN_TYPE = "ReportService";
    /**
     * Filled lazily by getReportCache; every method reaches the cache through that getter rather
     * than through this field.
     */
    private IReportCache reportCache;
    /**
     * Assigned only in _fetchRptAllColumns, where it fires the dynamic-column event on the
     * report's extension plugins.
     */
    private ReportServiceProxyPlugin reportQueryProxy;

    private RW rw = DB.rw();

    /**
     * Returns null when the thread already has a read/write-splitting context. try-with-resources
     * skips closing a null resource, so a context created further up the call stack stays open and
     * keeps its owner.
     */
    private RWContext createRWContext(String reportName) {
        return rw.hasExist() ? null : rw.create(RWScenes.report, reportName);
    }

    /**
     * Entry point for a report query. Loads the cached ReportTaskParam for the control and the
     * ReportQueryParam for the page, runs the main query unless only a second-pass filter was
     * asked for, and then always applies the second-pass filter. Failures are written to the
     * page's progress and exception cache before they are rethrown.
     */
    @Override
    public void doQuery(String pageId, String ctrlId) {
        ReportTaskParam param = getReportCache().getReportTaskParam(pageId, ctrlId);
        ReportQueryParam queryParam = getReportCache().getReportQueryParam(pageId);
        // The language comes from the query parameters and is set before any localized message is
        // loaded, so error texts use the requester's language.
        RequestContext.get().setLang(queryParam.getMulLang());
        // A missing task parameter means the page cache has expired, and the user is told to
        // refresh or query again.
        if (param == null) {
            log.info("通过pageId和ctrId获取报表缓存对象 param 为空，请重新获取!pageId={}, ctrId={}", pageId, ctrlId);
            throw new KDBizException(ResManager.loadKDString("缓存失效导致无法展示数据，请刷新或重新查询。",
                    "ReportServiceImpl_10", BOS_MSERVICE_REPORT, new Object[0]));
        }
        // The three resources close in reverse order, and the read/write context may be null (see
        // createRWContext).
        try (RWContext rwc = createRWContext(param.getReportName()); BDSyncThreadContext btc = BDSyncThreadContext.create("report");
             EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "doQuery")) {
            span.addLocaleTag("pageid", pageId);
            span.addLocaleTag("ctrlId", ctrlId);


            // When the request only re-applies a second-pass column filter, the main query is
            // skipped and col2ndFilter works on the result cached earlier.
            if (!isOnly2ndFilter(ctrlId, queryParam)) {
                String exportType = (String) pageCache.get(CacheKeyUtil.getAcctId() + ".pagecache." + pageId, "DirectExportExcel");
                // Excel export queries run the main query without taking a concurrency slot.
                if (StringUtils.equals(exportType, "exportexcel")) {
                    doQuery(pageId, ctrlId, param, queryParam);
                } else {
                    // An empty scene code comes back when the request's custom parameters turn the
                    // report's concurrency limit off.
                    String sceneCode = getLimitSceneCode(param.getReportName(), queryParam);
                    // The limiter is closed when this try block ends, which releases the slot
                    // after the query and result caching finish. AcquireFailedException means
                    // every slot is taken, and the user gets a "try again later" message.
                    try (ConcurrencyLimiter limiter = ConcurrencyLimiter.acquire(sceneCode, param.getReportName())) {
                        // Only a query that really holds a limited slot records its concurrent id;
                        // setReportTaskResult later compares it with the shared cache.
                        if (!limiter.getNoLimit()) {
                            recordConcurrencyLimitId(sceneCode, param.getReportName(), limiter.getConcurrentID(), pageId);
                        }
                        // Stored per thread so that setReportTaskResult, deep in the call chain,
                        // knows whether the superseded-query check applies.
                        ThreadCache.put("bos_noLimit", String.valueOf(limiter.getNoLimit()));
                        doQuery(pageId, ctrlId, param, queryParam);
                    } catch (AcquireFailedException e) {
                        String msg = ResManager.loadKDString("该报表支持的并发查询任务已达上限，请稍后再试。", "ReportServiceImpl_12", BOS_MSERVICE_REPORT, new Object[0]);
                        throw new KDBizException(msg);
                    }
                }
            }
            // Runs after the main query, so the filter and sort are applied to the freshly cached
            // result. The query parameters are then written back because col2ndFilter resets the
            // only-second-filter flag on the option inside them.
            col2ndFilter(pageId, ctrlId, param, queryParam);
            getReportCache().setReportQueryParam(pageId, queryParam);
        } catch (KDBizException e) {
            ReportCacheManager.getInstance().getCache().setProgress(pageId, 100);
            ReportCacheManager.getInstance().getCache().setException(pageId, new ReportException(ReportException.ShowType.SHOW_NOTIFICATION_MSG, e.getMessage()));
            throw e;
        } catch (Exception e) {
            // Over-capacity errors are rethrown unchanged, without touching the page's progress or
            // exception cache.
            if (e instanceof KDException && CapacityErrorCode.overCapacity.equals(((KDException) e).getErrorCode())) {
                throw (KDException) e;
            }
            // An inner method such as queryList may already have stored a detailed error for the
            // page; a generic one is stored only when none exists yet.
            String msg = ReportCacheManager.getInstance().getCache().getExcptionMsg(pageId);
            if (StringUtils.isBlank(msg)) {
                ReportCacheManager.getInstance().getCache().setProgress(pageId, 100);
                ReportCacheManager.getInstance().getCache().setException(pageId, new ReportException(ReportException.ShowType.SHOW_ERROR_MESSAGE, e.getMessage()));
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Chooses the query path. Tree reports are checked first, so a tree report never calls
     * queryBatchBy. checkLargeData has side effects: it marks the page as large-data and caches
     * the batch information before queryLargeDataList runs.
     */
    private void doQuery(String pageId, String ctrlId, ReportTaskParam param, ReportQueryParam queryParam) {
        if (param.isReportTree()) {
            queryTree(pageId, param);
        } else if (checkLargeData(pageId, param, queryParam)) {
            queryLargeDataList(pageId, ctrlId, param, queryParam);
        } else {
            queryList(pageId, ctrlId, param, queryParam);
        }
    }

    /**
     * Creates a plugin through its public no-argument constructor, with an unchecked cast to the
     * caller's type. Instantiation failures become a KDException that names the plugin class.
     */
    private <T> T initReportListDataPlugin(Class<?> reportPluginClass) {
        T reportPlugin = null;
        try {
            reportPlugin = (T) reportPluginClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDException(e, BosErrorCode.reportPluginInitError,
                    new Object[]{ResManager.loadKDString("报表查询插件初始化异常：{0}。", "ReportServiceImpl_5",
                            BOS_MSERVICE_REPORT, new Object[]{reportPluginClass})});
        }
        return reportPlugin;
    }

    /**
     * Resolves the plugin class by name through TypesContainer (registering it if needed) and
     * creates a fresh instance for each call.
     */
    private <T> T getReportPlugin(ReportTaskParam param) {
        Class<?> reportPluginClass = TypesContainer.getOrRegister(param.getPluginClassName());
        return initReportListDataPlugin(reportPluginClass);
    }

    /**
     * Walks the column tree recursively. Every leaf ReportColumn whose field key names a base-data
     * property of the entity gets that property's base entity id. Columns with no field key, or
     * other property types, are left untouched.
     */
    private void setReportColumnProp(List<AbstractReportColumn> acols, MainEntityType entityType) {
        for (AbstractReportColumn acol : acols) {
            if (acol instanceof ReportColumn) {
                ReportColumn col = (ReportColumn) acol;
                // 设置reportColumn的entityId
                String fieldName = col.getFieldKey();
                if (StringUtils.isNotEmpty(fieldName)) {
                    DynamicProperty prop = entityType.getProperty(fieldName);
                    if (prop instanceof BasedataProp) {
                        BasedataProp p = (BasedataProp) prop;
                        col.setEntityId(p.getBaseEntityId());
                    }
                }
            } else if (acol instanceof ReportColumnGroup) {
                setReportColumnProp(((ReportColumnGroup) acol).getChildren(), entityType);
            }
        }
    }

    /**
     * 找到数据拉取过滤列表中的 ReportFilterField
     */
    private ReportFilterField findDataSourceField(String fieldKey, String entityId, ReportFilterFieldConfig reportFilterFieldConfig) {
        for (ReportFilterField reportFilterField : reportFilterFieldConfig.getReportFilterFields()) {
            if (fieldKey.equals(reportFilterField.getKey()) && entityId.equals(reportFilterField.getDataSourceId())) {
                return reportFilterField;
            }
        }
        return null;
    }

    /**
     * Turns raw filter values into the strings FilterBuilder expects. Date-time fields use the
     * pattern yyyy-MM-dd HH:mm:ss, plain date fields use yyyy-MM-dd, and multi-select combo values
     * are split on commas, so "a,b" gives two values "a" and "b". Any other value goes through
     * toString.
     */
    private List<Object> getFilterValueList(FilterField filterField, List<Object> valueList) {
        List<Object> newValueList = new ArrayList<>();
        if (filterField.getFieldProp() instanceof DateTimeProp
                && !(filterField.getFieldProp() instanceof DateProp)) {
            // 是日期时间的话需要进行转化
            SimpleDateFormat longTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (Object value : valueList) {
                newValueList.add(longTimeFormat.format(value));
            }
        } else if (filterField.getFieldProp() instanceof DateTimeProp) {
            SimpleDateFormat shortTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
            for (Object value : valueList) {
                newValueList.add(shortTimeFormat.format(value));
            }
        } else if (filterField.getFieldProp() instanceof MulComboProp) {
            for (Object value : valueList) {
                String[] split = value.toString().split(",");
                newValueList.addAll(Arrays.asList(split));
            }
        } else {
            // 其他类型统一转为字符串
            for (Object value : valueList) {
                newValueList.add(value.toString());
            }
        }
        return newValueList;
    }

    /**
     * Adds one user filter item to the builder. A compare type set on the data source field
     * overrides the user's choice. A null value adds nothing. An unknown field name raises
     * fieldNotExist before the value is even looked at.
     */
    private void setFilterField(FilterItemInfo filterItemInfo, FilterBuilder filterBuilder, MainEntityType entityType, ReportFilterField reportFilterField) {
        // 过滤字段
        String fieldName = reportFilterField.getFieldName();
        FilterField filterField = FilterField.create(entityType, fieldName);
        if (filterField == null) {
            throw new KDBizException(BosErrorCode.fieldNotExist, new Object[]{fieldName});
        }
        String compareTypeId = StringUtils.isNotEmpty(reportFilterField.getCompareTypeId())
                ? reportFilterField.getCompareTypeId()
                : filterItemInfo.getCompareType();
        Object filterVal = filterItemInfo.getValue();
        if (filterVal == null) {
            return;
        }
        if (filterVal instanceof DynamicObject) {
            DynamicObject value = (DynamicObject) filterVal;
            // A base-data value on a field whose source is an item-class property is compared by
            // its number, so the path gets ".number" appended. When the entity has no number
            // property, the DynamicObject itself stays the value.
            if (filterField.getSrcFieldProp() instanceof ItemClassProp && value.getDataEntityType() instanceof BasedataEntityType) {
                // 当基础资料字段类别关联为档案类型时，取基础资料编码值(number 字段)
                BasedataEntityType dataEntityType = (BasedataEntityType) value.getDataEntityType();
                if (StringUtils.isNotBlank(dataEntityType.getNumberProperty())) {
                    filterVal = value.getString(dataEntityType.getNumberProperty());
                    fieldName = fieldName + ".number";
                }
            } else {
                filterVal = value.getPkValue();
            }
            List<Object> valueList = new ArrayList<>();
            valueList.add(filterVal.toString());
            filterBuilder.addFilterField(fieldName, compareTypeId, "", "", valueList, "");
        } else if (filterVal instanceof DynamicObjectCollection) {
            List<Object> pkValues = new ArrayList<>();
            for (DynamicObject dynamicObject : (DynamicObjectCollection) filterVal) {
                pkValues.add(dynamicObject.getPkValue().toString()); // 基础资料类型比较特殊
            }
            filterBuilder.addFilterField(fieldName, CompareTypeEnum.IN.getId(), "", "", pkValues, "");
        } else if (filterVal instanceof String && !StringUtils.isEmpty((String) filterVal) || !(filterVal instanceof String)) {
            List<Object> valueList = new ArrayList<>();
            valueList.add(filterVal);
            List<Object> filterValueList = getFilterValueList(filterField, valueList);
            filterBuilder.addFilterField(fieldName, compareTypeId, "", "", filterValueList, "");
        }
    }

    /**
     * 根据用户配置的过滤条件和数据源过滤字段得到QFilter
     */
    private List<QFilter> getQFilter(ReportQueryParam queryParam, MainEntityType entityType, String entityId) {
        List<QFilter> qfilter = new ArrayList<>();
        FilterInfo filter = queryParam.getFilter();
        // With no filter items at all, a new empty list comes back. getQueryDataSourceFilter then
        // adds further filters to it.
        if (filter.getFilterItems().isEmpty()) {
            return qfilter;
        }
        FilterBuilder filterBuilder = new FilterBuilder(entityType);
        for (FilterItemInfo f : filter.getFilterItems()) {
            ReportFilterField reportFilterField = findDataSourceField(f.getPropName(), entityId, queryParam.getReportFilterFieldConfig());
            if (reportFilterField == null || StringUtils.isEmpty(reportFilterField.getFieldName())) {
                continue;
            }
            setFilterField(f, filterBuilder, entityType, reportFilterField);
        }
        filterBuilder.buildFilter();
        return filterBuilder.getQFilters();
    }

    /**
     * 获得数据拉取过滤条件
     */
    private List<QFilter> getQueryDataSourceFilter(ReportQueryParam queryParam, String entityId, MainEntityType entityType) {
        List<QFilter> qfilters = getQFilter(queryParam, entityType, entityId);
        QFilter commFilter = queryParam.getFilter().getCommFilter(entityId);
        List<QFilter> customFilter = queryParam.getCustomFilter();
        if(commFilter != null){
            qfilters.add(commFilter); // 界面参数
        }
        if (!CollectionUtils.isEmpty(customFilter)) {
            qfilters.addAll(customFilter); // 传入的自定义过滤条件
        }
        return qfilters;
    }

    /**
     * 获取拦截代理内的真实插件
     */
    private AbstractReportListDataPlugin getHostObject(IReportListDataPlugin reportPlugin) {
        if (!(reportPlugin instanceof Proxy)) {
            return (AbstractReportListDataPlugin) reportPlugin;
        }
        return (AbstractReportListDataPlugin) HostObjectUtil.getHostObject(reportPlugin);
    }

    /**
     * Runs a report's query plugin. The progress recorder, real query parameters and selected
     * object are injected into the plugin by reflection. The plugin's DataSet is returned, and the
     * plugin's columns for the configured columns are appended to the caller's list. Row-limit
     * failures become a "narrow the query" message; other failures become reportQueryError with
     * the cause's text.
     */
    private DataSet doPluginQuery(String pageId, ReportTaskParam param, List<AbstractReportColumn> columns, ReportQueryParam queryParam) {
        // 进度信息
        IReportListDataPlugin reportPlugin = param.initQueryPlugin();
        AbstractReportListDataPlugin hostObject;
        Object selectedObj = null;
        try {
            hostObject = getHostObject(reportPlugin);
            setProgressRecorder(pageId, hostObject, AbstractReportListDataPlugin.class);
            //把queryParam真实入参设置进插件
            setQueryParam(queryParam, hostObject);
            selectedObj = getSelectObject(pageId, param, hostObject);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new KDException(
                    String.format(ResManager.loadKDString(
                            "%1$s类不存在属性%2$s或%3$s或%4$s", "ReportServiceImpl_1",
                            BOS_MSERVICE_REPORT, new Object[0]), "AbstractReportListDataPlugin", "progerssRecorder", "queryParam", "selectedObj"));
        }
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "doPluginQuery", EntityTraceHint.getHintDisLinkAPM())) {
            if (span.isRealtime()) {
                span.addLocaleTag("plugin", reportPlugin.getClass().getName());
                span.addLocaleTag("taskParam", param);
                span.addLocaleTag("queryParam", queryParam);
                span.addLocaleTag("columns", columns);
            }
            // For a large-data report, batch index 0 is written into the cached query parameters
            // before the plugin queries, so the first call returns the first batch.
            if (getReportCache().isLargeData(pageId)) {
                prepareCurrentBatch(pageId, queryParam, 0);
            }
            // 安全校验
            checkValueScope(param.getColumns(), queryParam);

            DataSet dataSet = reportPlugin.query(queryParam, selectedObj);

            if (hostObject != null && hostObject.getMessage() != null) {
                getReportCache().setMessage(pageId, hostObject.getMessage());
            }
            // getColumns is called after query() returns, so it sees whatever state query() left
            // in the plugin.
            columns.addAll(reportPlugin.getColumns(param.getColumns()));
            return dataSet;
        } catch (AlgoExceedAllowMaxRowsToDiskException e) {
            log.error("数据写入磁盘超过5000w行", e);
            String message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
            throw new KDBizException(message);
        } catch (AlgoExceedAllowMaxRows4SortException e) {
            log.error("排序数据超过1000万", e);
            String message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
            throw new KDBizException(message);
        } catch (IllegalArgumentException e) {
            String message = e.getMessage();
            // This specific English message from the data layer is turned into the localized
            // "entry table name is empty" message; other argument errors become generic query
            // errors.
            if (message.startsWith("entryentity table name is enpty")) {
                message = ResManager.loadKDString("该报表查询数据源的单据体表名为空。",
                        "ReportServiceImpl_14",
                        BOS_MSERVICE_REPORT, new Object[0]);
                throw new KDBizException(message);
            }
            throw new KDException(e, BosErrorCode.reportQueryError,
                    new Object[]{
                            ResManager.loadKDString("报表查询错误：{0}。", "ReportServiceImpl_4",
                                    BOS_MSERVICE_REPORT, new Object[]{dealStrEnding(e.getMessage())})});

        } catch (KDBizException e) {
            log.error("报表查询错误", e);
            throw new KDBizException(e,
                    BosErrorCode.reportQueryError,
                    new Object[]{
                            ResManager.loadKDString("报表查询错误：{0}。",
                                    "ReportServiceImpl_4", BOS_MSERVICE_REPORT,
                                    new Object[]{dealStrEnding(e.getMessage())})
                    });
        } catch (Throwable e) {
            log.error("报表查询错误", e);
            throw new KDException(e,
                    BosErrorCode.reportQueryError,
                    new Object[]{
                            ResManager.loadKDString("报表查询错误：{0}。",
                                    "ReportServiceImpl_4", BOS_MSERVICE_REPORT,
                                    new Object[]{dealStrEnding(e.getMessage())})
                    });
        }
    }

    /**
     * Drops one trailing full-width or ASCII period or exclamation mark, so the text fits the
     * "...：{0}。" template without doubled punctuation. For example, "失败。" becomes "失败". Null or
     * empty input is returned as is.
     */
    private String dealStrEnding(String str) {
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        if (!str.endsWith("。") && !str.endsWith("！")
                && !str.endsWith(".")
                && !str.endsWith("!")) {
            return str;
        }
        return str.substring(0, str.length() - 1);
    }

    /**
     * Writes the batch index into the query parameters and saves them to the page cache, so the
     * plugin and any later reader of the cached parameters see the same current batch.
     */
    private void prepareCurrentBatch(String pageId, ReportQueryParam queryParam, int batchIndex) {
        // 先将 batchIndex 设置到ReportQueryParam的ReportBatchQueryInfo中
        getByBatchInfo(queryParam).setCurrentBatchIndex(batchIndex);
        // 更新 ReportQueryParam 缓存
        getReportCache().setReportQueryParam(pageId, queryParam);
    }

    /**
     * The query parameters' batch information is cast to the concrete ReportBatchQueryInfo so the
     * setters for batch index, large-data flag and batch size can be used.
     */
    private ReportBatchQueryInfo getByBatchInfo(ReportQueryParam queryParam) {
        return (ReportBatchQueryInfo) queryParam.byBatchInfo();
    }

    /**
     * 数据拉取
     */
    private DataSet doQueryDataSourceQuery(String pageId, ReportTaskParam param, List<AbstractReportColumn> columns, int limit) {
        ReportQuery reportQuery = new ReportQuery();

        ReportQueryBuilder reportQueryBuilder = new ReportQueryBuilder();
        // The query parameters are re-read from the page cache, not taken from doQuery, so any
        // batch or state written to the cache is included.
        ReportQueryParam queryParam = getReportCache().getReportQueryParam(pageId);
        MainEntityType entityType = EntityMetadataCache.getDataEntityTypeById(param.getQueryDataSource());
        List<QFilter> queryDataSourceFilter = getQueryDataSourceFilter(queryParam, param.getQueryDataSource(), entityType);

        // Filters on multi-base-data fields are replaced by primary-key IN filters before the
        // query is built.
        queryDataSourceFilter = doMulBaseDataQfilter(queryDataSourceFilter, entityType);

        reportQueryBuilder.setFilters(queryDataSourceFilter.toArray(new QFilter[0]));
        reportQueryBuilder.setEntityType(entityType);
        List<String> selectFieldsList = new ArrayList<>();
        // 处理分录字段, 需要找到分录id
        Set<String> dateIndexSet = new HashSet<>(16);
        getDateIndex(param.getColumns(), dateIndexSet);
        DataEntityPropertyCollection collection = entityType.getProperties();
        for (IDataEntityProperty property : collection) {
            if (property instanceof EntryProp && dateIndexSet.contains(property.getName())) {
                EntryProp entryProp = (EntryProp) property;
                String searchEntryId = entryProp.getName() + ".id";
                selectFieldsList.add(searchEntryId);
            }
        }
        // 遍历首先把需要查询的那些字段值全拿出来
        for (AbstractReportColumn abstractReportColumn : param.getColumns()) {
            addSelectField(abstractReportColumn, selectFieldsList);
        }
        // A data source query with no selectable field is a configuration error, not an empty
        // result.
        if (selectFieldsList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有配置查询数据源字段。",
                    "ReportServiceImpl_2", BOS_MSERVICE_REPORT, new Object[0]));
        }
        reportQueryBuilder.setSelectFields(String.join(",", selectFieldsList));
        reportQueryBuilder.setLimit(limit);
        columns.addAll(param.getColumns());
        setReportColumnProp(columns, entityType);
        DataSet ds = reportQuery.queryData(reportQueryBuilder);
        // The permission join can remove rows, so the range is applied after it to keep at most
        // the limit rows.
        ds = joinDefaultPermissionFilters(queryParam, param.getQueryDataSource(), entityType, ds);
        ds.range(0, limit);
        int count = 0;
        Set<String> basedataFieldSet = new HashSet<>();
        Set<String> groupSet = new HashSet<>();
        // Select fields ending in fbasedataid come from multi-base-data columns. All other fields
        // become group keys, and each multi-base-data field is group-concatenated. For example,
        // rows (1, x) and (1, y) for fields id and tags.fbasedataid become one row for id 1 with x
        // and y concatenated.
        for (String selectField : selectFieldsList) {
            if (selectField.contains("fbasedataid")) {
                basedataFieldSet.add(selectField);
                count++;
                continue;
            }
            groupSet.add(selectField);
        }
        if (CollectionUtils.isEmpty(basedataFieldSet)) {
            return ds;
        }

        String[] basedataFields = basedataFieldSet.stream().toArray(String[]::new);
        String[] groupStrs = groupSet.stream().toArray(String[]::new);

        GroupbyDataSet groupbyDataSet = ds.groupBy(groupStrs);

        for (int i = 0; i < count; i++) {
            groupbyDataSet = groupbyDataSet.groupConcat(basedataFields[i]);
        }
        ds = groupbyDataSet.finish();

        return ds;
    }

    /**
     * Collects the first path segment of every leaf column's data index, recursing into groups;
     * "entry.qty" adds "entry". Columns without a data index add nothing.
     */
    private void getDateIndex(List<AbstractReportColumn> columnList, Set<String> resSet) {
        for (AbstractReportColumn column : columnList) {
            if (column instanceof ReportColumn) {
                if (((ReportColumn) column).getDateIndex() != null) {
                    String dateIndexField = ((ReportColumn) column).getDateIndex().split("\\.")[0];
                    resSet.add(dateIndexField);
                }
            } else if (column instanceof ReportColumnGroup) {
                getDateIndex(((ReportColumnGroup) column).getChildren(), resSet);
            }
        }
    }

    /**
     * Rewrites positive filters on multi-base-data fields into primary-key IN filters. It queries
     * the entity for rows that match the original condition, reads the field values, and converts
     * them to the key's database type. Negative comparisons and EMPTY values are kept unchanged.
     * The result starts as a copy of the input, and each rewritten filter is removed and its
     * replacement appended.
     */
    private List<QFilter> doMulBaseDataQfilter(List<QFilter> queryDataSourceFilter, MainEntityType entityType) {
        List<QFilter> list = new ArrayList<>(10);
        list.addAll(queryDataSourceFilter);

        for (QFilter q : queryDataSourceFilter) {
            if ((q.getValue() != null && "EMPTY".equals(q.getValue().toString()))
                    || StringUtils.equals("not in", q.getCP())
                    || StringUtils.equals("!=", q.getCP())
                    || StringUtils.equals("not like", q.getCP())) {
                continue;
            }
            boolean isCommonRpt = false;
            boolean isEntryField = false;
            String basedataKey = "";
            String entryName = "";
            String fieldKey = q.getProperty();
            // A bare property name that is multi-base-data, such as "tags", is marked isCommonRpt,
            // so the lookup filter compares "tags.fbasedataid" instead of the property itself.
            if (fieldKey.indexOf(".") == -1) {
                if (entityType.findProperty(fieldKey) instanceof MulBasedataProp) {
                    basedataKey = fieldKey;
                    isCommonRpt = true;
                }
            } else {
                // In a dotted path, a multi-base-data first segment such as "tags.name" keeps the
                // original filter for the lookup. An entry followed by a multi-base-data field
                // uses both segments as the key, and it is marked isCommonRpt only when the path
                // has exactly two segments.
                String[] array = fieldKey.split("\\.");
                if (entityType.findProperty(array[0]) instanceof MulBasedataProp) {
                    basedataKey = array[0];
                } else if (entityType.getProperty(array[0]) instanceof EntryProp &&
                        entityType.findProperty(array[1]) instanceof MulBasedataProp) {
                    basedataKey = array[0] + "." + array[1];
                    isEntryField = true;
                    entryName = array[0];
                    if (array.length == 2) {
                        isCommonRpt = true;
                    }
                }
            }
            if (StringUtils.isBlank(basedataKey)) {
                continue;
            }
            list.remove(q);

            List<Object> fidList = new ArrayList<>();

            ORM orm = ORM.create();

            QFilter f = q;
            if (isCommonRpt) {
                f = new QFilter(q.getProperty() + ".fbasedataid", q.getCP(), q.getValue());
            }

            // The lookup selects only the multi-base-data key, under the original or fbasedataid
            // condition, and reads every matching row into memory.
            DataSet ds = orm.queryDataSet("algoKey", entityType.getName(), basedataKey, f.toArray());
            DynamicObjectCollection rows = orm.toPlainDynamicObjectCollection(ds);

            int dbType;
            String pkName;
            // For an entry field, the key's database type and name come from the entry's row type;
            // otherwise the main entity's primary key is used.
            if (isEntryField) {
                dbType = ((EntryProp) entityType.getProperty(entryName))
                        .getDynamicCollectionItemPropertyType()
                        .getPrimaryKey()
                        .getDbType();
                pkName = ((EntryProp) entityType.getProperty(entryName))
                        .getDynamicCollectionItemPropertyType()
                        .getPrimaryKey()
                        .getName();
            } else {
                dbType = entityType.getPrimaryKey().getDbType();
                pkName = entityType.getPrimaryKey().getName();
            }

            // Each value is converted to the key's database type so the IN filter compares like
            // types. An empty lookup gives an empty IN list.
            for (DynamicObject dynamicObject : rows) {
                fidList.add(DbTypeConverter.safeConvert(dbType, dynamicObject.get(basedataKey)));
            }
            QFilter filter = new QFilter(basedataKey + "." + pkName, "in", fidList);
            list.add(filter);
        }

        return list;
    }

    /**
     * Adds a leaf column's data index to the select list once. Multi-base-data columns select
     * "index.fbasedataid" instead, which doQueryDataSourceQuery later treats as a concatenated
     * field. Group columns are walked recursively.
     */
    private void addSelectField(AbstractReportColumn abstractReportColumn, List<String> selectFieldsList) {
        if (abstractReportColumn instanceof ReportColumn) {
            ReportColumn reportColumn = (ReportColumn) abstractReportColumn;
            if (StringUtils.isNotEmpty(reportColumn.getDateIndex()) && !selectFieldsList.contains(reportColumn.getDateIndex())) {
                String selectField = reportColumn.getDateIndex();
                if (reportColumn instanceof MulBasedataReportColumn) {
                    selectField = selectField + ".fbasedataid";
                }
                selectFieldsList.add(selectField);
            }
        } else if (abstractReportColumn instanceof ReportColumnGroup) {
            ReportColumnGroup group = (ReportColumnGroup) abstractReportColumn;
            for (AbstractReportColumn column : group.getChildren()) {
                addSelectField(column, selectFieldsList);
            }
        }
    }


    /**
     * Normal list query. Progress moves 70, 80, 90, 100 while the data is obtained and extended,
     * the sequence and tree columns are added, the result is cached with a limit, the limit is
     * checked, and summaries are computed. Every DataSet opened here is closed in the finally
     * block, even after a failure.
     */
    private void queryList(String pageId, String ctrlId, ReportTaskParam param, ReportQueryParam queryParam) {
        // 先处理报表数据
        ReportCacheManager.getInstance().getCache().setProgress(pageId, 70);

        DataSet dataSet = null;
        DataSet orderDs = null;
        DataSet sumDataSet = null;
        // The maximum row count comes from an earlier limit cached for the control, or from the
        // system parameter; see getMaxQuerySize.
        int maxQueryLimit = getMaxQuerySize(pageId, ctrlId);
        try {
            List<AbstractReportColumn> columns = new ArrayList<>();
            if (param.existQueryPlugin()) {
                dataSet = doPluginQuery(pageId, param, columns, queryParam);
            } else if (StringUtils.isNotEmpty(param.getQueryDataSource())) {
                dataSet = doQueryDataSourceQuery(pageId, param, columns, maxQueryLimit + 1);
            } else if (StringUtils.isEmpty(param.getDataSource())) {
                throw new KDBizException(ResManager.loadKDString("没有设置报表数据源插件或没有设置报表数据源。", "ReportServiceImpl_3",
                        BOS_MSERVICE_REPORT, new Object[0]));

            } else {
                // Configured DataSource path: the data source gets the query parameters and the
                // cached selected object, and it supplies both the DataSet and the columns.
                Object selectedObj = getReportCache().getOtherQueryParam(param, pageId);
                DataSource dataSource = param.getDataSource(queryParam, selectedObj);
                dataSet = dataSource.getDataSet();
                columns = dataSource.getColumns(param.getColumns());
            }

            // 要求增加序号列
            addSeqColumn(columns);
            if (queryParam.isTreeReportList()) {
                addTreeReportColumn(columns);
            }

            dataSet = exeDataSetExtPlugins(param.getPluginExtplugins(), param.getReportName(), dataSet, queryParam, columns);

            if (queryParam.isTreeReportList()) {
                // For tree lists, an integer fseq field is appended to the row metadata, and
                // resetSeq fills it by walking the pid and rowid hierarchy.
                RowMeta seqRowMeta = rowMetaAddField(dataSet.getRowMeta(), "fseq", DataType.IntegerType);
                orderDs = resetSeq(seqRowMeta, dataSet, false);
            }
            ReportCacheManager.getInstance().getCache().setProgress(pageId, 80);
            List<ReportColumn> cols = new ArrayList<>();
            setReportColumns(columns, cols);
            List<AbstractReportColumn> summaryColumns = getSummaryColumns(cols, param);
            // 查询上限
            CacheHint cacheHint = getCacheHint(maxQueryLimit);
            CachedDataSet cachedDataSet;
            if (queryParam.isTreeReportList() && orderDs != null) {
                // The summary DataSet is a copy taken before caching, so the sums read the rows
                // separately from the cached result. With asynchronous totals, or with no summary
                // columns, no copy is made.
                if (!param.isAsyncTotal()
                        && !CollectionUtils.isEmpty(summaryColumns)) {
                    sumDataSet = orderDs.copy();
                }
                cachedDataSet = orderDs.cache(cacheHint);
            } else {
                if (!param.isAsyncTotal()
                        && !CollectionUtils.isEmpty(summaryColumns)) {
                    sumDataSet = dataSet.copy();
                }
                cachedDataSet = dataSet.cache(cacheHint);
            }

            // 处理返回结果
            ReportTaskResult rs = new ReportTaskResult(cachedDataSet.getCacheId(), columns);
            // 查询上限
            recordLimitMessage(pageId, ctrlId, cachedDataSet.getRowCount(), maxQueryLimit, queryParam);

            ReportCacheManager.getInstance().getCache().setProgress(pageId, 90);

            if (CollectionUtils.isEmpty(summaryColumns)) {
                rs.setSummaryValueMap(new HashMap<>(16));
            } else {
                rs.setSummaryValueMap(getSummary(summaryColumns, sumDataSet));
            }
            // The result may be dropped here if a newer limited query by the same user on the same
            // report has recorded itself.
            setReportTaskResult(param, pageId, ctrlId, rs);

            ReportCacheManager.getInstance().getCache().setProgress(pageId, 100);

        } catch (AlgoExceedAllowMaxRowsToDiskException e) {
            log.error("数据写入磁盘超过5000w行", e);
            String message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
            throw new KDBizException(message);
        } catch (AlgoExceedAllowMaxRows4SortException e) {
            log.error("排序数据超过1000万", e);
            String message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
            throw new KDBizException(message);
        } catch (KDBizException e) {
            log.error("报表查询错误", e);
            LogPrintUtil.printExceptionMessage(e, e.getMessage());
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            log.error("报表查询错误", e);
            String message = e.getMessage();
            // Known English messages from the data layer are mapped to localized texts: expired
            // cache, too many rows, missing entry table, missing header table.
            if (message.startsWith("Cache dataset not found or timed out: ")) {
                message = ResManager.loadKDString("界面访问超时，请重新查询或刷新。",
                        "ReportServiceImpl_9", BOS_MSERVICE_REPORT, new Object[0]);
                throw new KDBizException(message);
            }
            if (message.startsWith("DataSetCache exceed allow max rows:")) {
                message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。",
                        "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
                throw new KDBizException(message);
            }
            if (message.contains("tables name is empty")) {
                message = ResManager.loadKDString("该报表查询数据源的单据体表名为空。",
                        "ReportServiceImpl_14", BOS_MSERVICE_REPORT, new Object[0]);
                throw new KDBizException(message);
            }
            if (message.startsWith("the table of the entity") && message.contains("is not exists")) {
                message = ResManager.loadKDString("该报表查询数据源的单头表名为空。",
                        "ReportServiceImpl_16", BOS_MSERVICE_REPORT, new Object[0]);
                throw new KDBizException(message);
            }
            // Over-capacity errors keep their error code, so the caller in doQuery rethrows them
            // without writing to the page cache.
            if (e instanceof KDException && CapacityErrorCode.overCapacity.equals(((KDException) e).getErrorCode())) {
                throw new KDException(e, CapacityErrorCode.overCapacity, new Object[]{ResManager.loadKDString("报表查询错误：{0}。", "ReportServiceImpl_4", BOS_MSERVICE_REPORT, new Object[]{dealStrEnding(e.getMessage())})});
            }

            // For unexpected errors the full stack trace is stored as the page's error text, and
            // doQuery then keeps it instead of a generic message.
            ReportCacheManager.getInstance().getCache().setProgress(pageId, 100);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(baos));
            String exception = baos.toString();
            LogPrintUtil.printExceptionMessage(e, e.getMessage());
            ReportCacheManager.getInstance().getCache().setException(pageId, new ReportException(ReportException.ShowType.SHOW_ERROR_MESSAGE, exception));
            throw new KDException(e, BosErrorCode.reportQueryError,
                    new Object[]{
                            ResManager.loadKDString("报表查询错误：{0}。", "ReportServiceImpl_4",
                                    BOS_MSERVICE_REPORT, new Object[]{dealStrEnding(e.getMessage())})});
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            if (orderDs != null) {
                orderDs.close();
            }
            if (sumDataSet != null) {
                sumDataSet.close();
            }
        }
    }

    /**
     * Flattens the column tree into its leaf ReportColumns in display order; groups add only their
     * children.
     */
    private void setReportColumns(List<AbstractReportColumn> acols, List<ReportColumn> cols) {
        for (AbstractReportColumn acol : acols) {
            if (acol instanceof ReportColumn) {
                cols.add((ReportColumn) acol);
            } else if (acol instanceof ReportColumnGroup) {
                setReportColumns(((ReportColumnGroup) acol).getChildren(), cols);
            }
        }
    }

    /**
     * 校验表头过滤值与数值列的类型是否匹配
     */
    private void checkValueScope(List<AbstractReportColumn> columns, ReportQueryParam queryParam) {
        Map<String, String> map = new HashMap<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                String fieldType = ((ReportColumn) column).getFieldType();
                String fieldKey = ((ReportColumn) column).getFieldKey();
                map.put(fieldKey, fieldType);
            }
        }
        List<FilterItemInfo> tableHeadFilterItems = queryParam.getFilter().getTableHeadFilterItems();

        for (FilterItemInfo itemInfo : tableHeadFilterItems) {
            String val = map.get(itemInfo.getPropName());
            if (StringUtils.isNotBlank(val)) {
                switch (val) {
                    case "bigint":
                        JavaTypeParseChecker.parseLong(itemInfo.getValue().toString());
                        break;
                    case "integer":
                        JavaTypeParseChecker.parseInt(itemInfo.getValue().toString());
                        break;
                    case "price":
                    case "amount":
                    case "qty":
                    case "decimal":
                    case "baseunitqty":
                        JavaTypeParseChecker.parseBigDecimal(itemInfo.getValue().toString());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Asks the query plugin for a batch-by DataSet. Null means a normal query. Otherwise the
     * batch-by rows are cached, the page and query parameters are marked large-data, and the batch
     * size is chosen when it is -1. Only plugin-based reports can be large-data.
     */
    private boolean checkLargeData(String pageId, ReportTaskParam param, ReportQueryParam queryParam) {
        DataSet batchBy = null;
        try {
            if (!param.existQueryPlugin()) {
                return false;
            }
            IReportListDataPlugin reportPlugin = param.initQueryPlugin();
            batchBy = reportPlugin.queryBatchBy(queryParam);
            if (batchBy == null) {
                return false;
            } else {
                // The batch-by rows are kept as a cached DataSet whose id is stored; the uncached
                // DataSet is closed in the finally block.
                CachedDataSet cachedBatchBy = batchBy.cache(CacheHint.getDefault());
                // 是大数据集, 记录大数据集的信息
                ReportBatchQueryInfo queryByBatchInfo = getByBatchInfo(queryParam);
                getReportCache().setLargeData(pageId, true);
                queryByBatchInfo.setLargeData(true);
                queryByBatchInfo.setBatchByDataSetCacheId(cachedBatchBy.getCacheId());
                // 每批数量为 -1 时, 按批次查询总数确定每批数量
                if (queryByBatchInfo.getCountPerBatch() == -1) {
                    int rowCount = cachedBatchBy.getRowCount();
                    int countPerBatch = 10;
                    if (rowCount > 100000) {
                        countPerBatch = 10000;
                    } else if (rowCount > 10000) {
                        countPerBatch = 1000;
                    } else if (rowCount > 1000) {
                        countPerBatch = 100;
                    }
                    queryByBatchInfo.setCountPerBatch(countPerBatch);
                }
                // The updated batch information is saved so that doPluginQuery and doQueryByBatch
                // read it from the cache.
                getReportCache().setReportQueryParam(pageId, queryParam);
                return true;
            }
        } finally {
            if (batchBy != null) {
                batchBy.close();
            }
        }
    }

    /**
     * Large-data list query. The plugin returns only the first batch (index 0 is set in
     * doPluginQuery). The batch is cached without a row limit and wrapped in a by-batch task
     * result, and later batches are loaded through doQueryByBatch. No summaries are computed.
     */
    private void queryLargeDataList(String pageId, String ctrlId, ReportTaskParam param, ReportQueryParam queryParam) {
        // 先处理报表数据
        ReportCacheManager.getInstance().getCache().setProgress(pageId, 70);

        DataSet dataSet = null;
        try {
            List<AbstractReportColumn> columns = new ArrayList<>();
            if (param.existQueryPlugin()) {
                dataSet = doPluginQuery(pageId, param, columns, queryParam);
            } else {
                throw new KDBizException(ResManager.loadKDString("没有设置报表数据源插件或没有设置报表数据源。", "ReportServiceImpl_3",
                        BOS_MSERVICE_REPORT, new Object[0]));
            }

            // 要求增加序号列
            addSeqColumn(columns);
            if (queryParam.isTreeReportList()) {
                addTreeReportColumn(columns);
            }

            dataSet = exeDataSetExtPlugins(param.getPluginExtplugins(), param.getReportName(), dataSet, queryParam, columns);

            ReportCacheManager.getInstance().getCache().setProgress(pageId, 80);

            ReportBatchQueryInfo byBatchInfo = getByBatchInfo(queryParam);
            CacheHint cacheHint = CacheHint.getDefault();
            ReportTaskResult taskResult;
            if (queryParam.isTreeReportList()) {
                // add fseq
                ReportTreeBatchLoadInfo batchLoadInfo = new ReportTreeBatchLoadInfo();

                // Tree lists number their first batch from 1 and record how many root rows (pid
                // "0") batch 0 contains. The numbered DataSet is closed once its cached copy
                // exists.
                Tuple<DataSet, AtomicInteger> data = addSeqData(dataSet, 1);
                CachedDataSet cachedDataSet = data.item1.cache(cacheHint);
                data.item1.close();
                batchLoadInfo.getBatchIndex2RootRowCount().put(0, data.item2.get());
                taskResult = new ReportTreeByBatchTaskResult(pageId, cachedDataSet.getCacheId(), columns,
                        byBatchInfo, batchLoadInfo);
            } else {
                CachedDataSet cachedDataSet = dataSet.cache(cacheHint);
                taskResult = new ReportByBatchTaskResult(pageId, cachedDataSet.getCacheId(), columns,
                        byBatchInfo);
            }
            ReportCacheManager.getInstance().getCache().setProgress(pageId, 90);

            // 大数据加载不提供合计功能。
            taskResult.setSummaryValueMap(new HashMap<>(16));
            setReportTaskResult(param, pageId, ctrlId, taskResult);

            ReportCacheManager.getInstance().getCache().setProgress(pageId, 100);
        } catch (AlgoExceedAllowMaxRowsToDiskException e) {
            log.error("数据写入磁盘超过5000w行", e);
            String message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
            throw new KDBizException(message);
        } catch (AlgoExceedAllowMaxRows4SortException e) {
            log.error("排序数据超过1000万", e);
            String message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
            throw new KDBizException(message);
        } catch (AlgoException e) {
            log.error("报表查询错误", e);
            String message = e.getMessage();
            if (message.startsWith("Cache dataset not found or timed out: ")) {
                message = ResManager.loadKDString("界面访问超时，请重新查询或刷新。",
                        "ReportServiceImpl_9", BOS_MSERVICE_REPORT, new Object[0]);
            }
            throw new KDBizException(message);
        } catch (KDBizException e) {
            log.error("报表查询错误", e);
            throw new KDBizException(e.getMessage());
        } catch (KDException e) {
            log.error("报表查询错误", e);
            String message = e.getMessage();
            if (message.startsWith("DataSetCache exceed allow max rows:")) {
                message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。",
                        "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
                throw new KDBizException(message);
            }
            throw new KDException(e, BosErrorCode.reportQueryError,
                    new Object[]{
                            ResManager.loadKDString("报表查询错误：{0}。", "ReportServiceImpl_4",
                                    BOS_MSERVICE_REPORT, new Object[]{dealStrEnding(e.getMessage())})});
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * Sums the summary columns over the whole DataSet. groupBy(null) makes one group, and each
     * column sums its data index or, without one, its field key. Result aliases are mapped back to
     * field keys, so a column with field key "amt" and index "famount" gets the sum of famount
     * under "amt". Columns missing from the row metadata are left out.
     */
    private Map<String, Object> getSummary(List<AbstractReportColumn> summaryColumns, DataSet sumDataSet) {
        Map<String, Object> summaryValueMap = new HashMap<>(summaryColumns.size());
        // With no DataSet (asynchronous totals), every summary column is present with a null
        // value.
        if (sumDataSet == null) {
            for (AbstractReportColumn summaryColumn : summaryColumns) {
                summaryValueMap.put(((DecimalReportColumn) summaryColumn).getFieldKey(), null);
            }
        } else {
            Map<String, String> fieldKeyMap = new HashMap<>(16);
            GroupbyDataSet gDataSet = sumDataSet.groupBy(null);
            for (AbstractReportColumn summaryColumn : summaryColumns) {
                String sumKey = ((DecimalReportColumn) summaryColumn).getDateIndex() == null
                        ? ((DecimalReportColumn) summaryColumn).getFieldKey()
                        : ((DecimalReportColumn) summaryColumn).getDateIndex();
                Field field = sumDataSet.getRowMeta().getField(sumKey, false);
                if (field != null) {
                    fieldKeyMap.put(sumKey, ((DecimalReportColumn) summaryColumn).getFieldKey());
                    gDataSet = gDataSet.sum(sumKey);
                }
            }
            sumDataSet = gDataSet.finish();
            if (sumDataSet.hasNext()) {
                int count = sumDataSet.getRowMeta().getFieldCount();
                Field[] fields = sumDataSet.getRowMeta().getFields();
                Row next = sumDataSet.next();
                for (int i = 0; i < count; i++) {
                    summaryValueMap.put(fieldKeyMap.get(fields[i].getAlias()), next.get(i));
                }
            }
            sumDataSet.close();
        }
        return summaryValueMap;
    }

    /**
     * Keeps decimal columns that have a summary setting, skipping those whose report-entity
     * property is desensitized for the current language or encrypted. When the report has no
     * entity type, no privacy check is made.
     */
    private List<AbstractReportColumn> getSummaryColumns(List<ReportColumn> columns, ReportTaskParam param) {

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(param.getReportName());

        List<AbstractReportColumn> summaryColumns = new ArrayList<>(16);
        for (AbstractReportColumn column : columns) {
            int summary = 0;
            if (column instanceof DecimalReportColumn) {
                summary = ((DecimalReportColumn) column).getSummary();
                if (summary == 0) {
                    continue;
                }
                if (entityType != null) {
                    DynamicProperty prop = entityType.getProperty(((DecimalReportColumn) column).getFieldKey());
                    if (PrivacyCenterUtils.isDesensitizeField(prop, Lang.get().toString(), "FORM", null)
                            || PrivacyCenterUtils.isEncryptField(prop)) {
                        // 加密和脱敏字段不参与合计
                        log.info("加密和脱敏字段不参与合计，prop is {}", prop.getName());
                        continue;
                    }
                }
                summaryColumns.add(column);
            }
        }
        return summaryColumns;
    }

    /**
     * Writes the private queryParam field declared on AbstractReportListDataPlugin, so the plugin
     * sees the same object the service uses. The same instance is returned.
     */
    private ReportQueryParam setQueryParam(ReportQueryParam queryParam,
                                           AbstractReportListDataPlugin reportPlugin)
            throws NoSuchFieldException, IllegalAccessException {

        java.lang.reflect.Field queryParamField = AbstractReportListDataPlugin.class.getDeclaredField("queryParam");
        queryParamField.setAccessible(true);
        queryParamField.set(reportPlugin, queryParam);
        return queryParam;
    }

    /**
     * Injects a ReportProgressRecorder for the page into the field "progerssRecorder" (spelled as
     * it is declared). The class argument lets list and tree plugin base classes share this
     * method.
     */
    private <T> void setProgressRecorder(String pageId, T instancePlugin, Class<?> reportPlugin)
            throws NoSuchFieldException, IllegalAccessException {

        java.lang.reflect.Field recorderField = reportPlugin.getDeclaredField("progerssRecorder");
        recorderField.setAccessible(true);

        IProgressRecorder progressRecorder = new ReportProgressRecorder(pageId);

        recorderField.set(instancePlugin, progressRecorder);
    }

    /**
     * Reads the selected object cached for the page and writes it into the plugin only when it is
     * non-null, so a value the plugin already holds is kept. The cached value, possibly null, is
     * returned and passed to query().
     */
    private Object getSelectObject(String pageId,
                                   ReportTaskParam param,
                                   AbstractReportListDataPlugin reportPlugin)
            throws NoSuchFieldException, IllegalAccessException {

        java.lang.reflect.Field selectedObjField = AbstractReportListDataPlugin.class.getDeclaredField("selectedObj");
        selectedObjField.setAccessible(true);

        Object selectedObj = getReportCache().getOtherQueryParam(param, pageId);
        // 界面带过来的不为空才进行覆盖
        if (selectedObj != null) {
            selectedObjField.set(reportPlugin, selectedObj);
        }
        return selectedObj;
    }

    /**
     * Inserts a frozen integer "fseq" column at the front of the column list; tree helpers insert
     * their hidden columns after it.
     */
    private void addSeqColumn(List<AbstractReportColumn> columns) {
        ReportColumn seqCol = new ReportColumn();
        seqCol.setCaption(new LocaleString(ResManager.loadKDString("序号", "ReportServiceImpl_0",
                BOS_MSERVICE_REPORT, new Object[0])));
        seqCol.setWidth(width);
        seqCol.setFieldKey("fseq");
        seqCol.setFreeze(true);
        seqCol.setFieldType("integer");
        columns.add(0, seqCol);
    }

    /**
     * 树报表的查询
     *
     * @param pageId pageId
     * @param param 参数
     */
    private void queryTree(String pageId, ReportTaskParam param) {
        if (StringUtils.isEmpty(param.getPluginClassName())) {
            throw new KDException(BosErrorCode.reportPluginNotFound,
                    new Object[]{
                            ResManager.loadKDString("未发现报表查询插件。", "ReportServiceImpl_6",
                                    BOS_MSERVICE_REPORT, new Object[0])});
        }
        try {
            ReportCacheManager.getInstance().getCache().setProgress(pageId, 50);

            // 执行报表查询插件,返回TreeNode结果
            AbstractReportTreeDataPlugin reportPlugin = getReportPlugin(param);
            setProgressRecorder(pageId, reportPlugin, AbstractReportTreeDataPlugin.class);

            List<TreeNode> treeNodes = reportPlugin.query(getReportCache().getReportQueryParam(pageId), (String) param.getOtherParam());
            // 缓存TreeModel
            getReportCache().setReportTreeModel(pageId, new TreeModel(treeNodes));
            ReportCacheManager.getInstance().getCache().setProgress(pageId, 100);
        } catch (AlgoExceedAllowMaxRowsToDiskException e) {
            log.error("数据写入磁盘超过5000w行", e);
            String message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
            throw new KDBizException(message);
        } catch (AlgoExceedAllowMaxRows4SortException e) {
            log.error("排序数据超过1000万", e);
            String message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
            throw new KDBizException(message);
        } catch (AlgoException e) {
            log.error("报表查询错误", e);
            String message = e.getMessage();
            if (message.startsWith("Cache dataset not found or timed out: ")) {
                message = ResManager.loadKDString("界面访问超时，请重新查询或刷新。",
                        "ReportServiceImpl_9", BOS_MSERVICE_REPORT, new Object[0]);
            }
            throw new KDBizException(message);
        } catch (Throwable e) {
            log.error("报表查询错误", e);
            String message = e.getMessage();
            // Some failures reach here only as generic throwables; the too-many-rows message is
            // still recognized by its English prefix.
            if (message.startsWith("DataSetCache exceed allow max rows:")) {
                message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。",
                        "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
                throw new KDBizException(message);
            }
            throw new KDBizException(e,
                    BosErrorCode.reportQueryError,
                    new Object[]{
                            ResManager.loadKDString("报表查询错误：{0}。",
                                    "ReportServiceImpl_4", BOS_MSERVICE_REPORT,
                                    new Object[]{dealStrEnding(e.getMessage())})
                    });
        }
    }


    /**
     * 获取报表缓存接口。
     */
    protected IReportCache getReportCache() {
        if (reportCache == null) {
            reportCache = ReportCacheManager.getInstance().getCache();
        }
        return reportCache;
    }

    /**
     * 添加树形结构的隐藏列
     */
    private void addTreeReportColumn(List<AbstractReportColumn> columns) {
        ReportColumn parentColumn = new ReportColumn();
        parentColumn.setCaption(new LocaleString("pid"));
        parentColumn.setWidth(width);
        parentColumn.setFieldKey("pid");
        parentColumn.setHide(true);
        parentColumn.setFieldType("text");
        columns.add(1, parentColumn);

        ReportColumn groupColumn = new ReportColumn();
        groupColumn.setCaption(new LocaleString("isgroupnode"));
        groupColumn.setWidth(width);
        groupColumn.setFieldKey("isgroupnode");
        groupColumn.setHide(true);
        groupColumn.setFieldType("boolean");
        columns.add(2, groupColumn);

        ReportColumn currentColumn = new ReportColumn();
        currentColumn.setCaption(new LocaleString(ROWID));
        currentColumn.setWidth(width);
        currentColumn.setFieldKey(ROWID);
        currentColumn.setHide(true);
        currentColumn.setFieldType("text");
        columns.add(3, currentColumn);
    }

    /**
     * Appends an fseq value to every row, counting upward from seq, and counts rows whose pid is
     * "0". For example, seq 1 and pids "0", "r1", "0" give fseq 1, 2, 3 and a root count of 2. All
     * rows are kept in memory before the new DataSet is created.
     */
    private Tuple<DataSet, AtomicInteger> addSeqData(DataSet dataSet, int seq) {
        RowMeta seqRowMeta = rowMetaAddField(dataSet.getRowMeta(), "fseq", DataType.IntegerType);

        List<Object[]> seqRows = new ArrayList<>();
        AtomicInteger rootCounts = new AtomicInteger();
        rootCounts.set(0);

        for (Row row : dataSet) {
            String pid = row.getString("pid");
            Row perRow = RowUtil.persist(row);
            seqRows.add(rowAddField(perRow, seq++));
            if (StringUtils.equals("0", pid)) {
                rootCounts.getAndIncrement();
            }
        }
        DataSet dataSetWithSeq = Algo.create(this.getClass().getName()).createDataSet(seqRows.iterator(), seqRowMeta);
        return new Tuple<>(dataSetWithSeq, rootCounts);
    }

    /**
     * Numbers rows depth first in pre-order: each row takes the next index, then its children are
     * numbered before its next sibling. With "0" → [a, b] and a → [c], the result is a=1, c=2,
     * b=3, and groupWithChild holds a.
     */
    private void resetRowData(Map<String, List<String>> parentData, Map<String, Integer> seqMap, List<String> plist, AtomicInteger seqIndex, Set<String> groupWithChild) {
        if (plist == null) {
            return;
        }

        for (String rowId : plist) {
            seqMap.put(rowId, seqIndex.getAndIncrement());
            if (parentData.containsKey(rowId)) {
                List<String> childList = parentData.get(rowId);

                resetRowData(parentData, seqMap, childList, seqIndex, groupWithChild);
                groupWithChild.add(rowId);
            }
        }
    }

    /**
     * Copies the row's values and appends one value at the end, matching the field added last by
     * rowMetaAddField.
     */
    private Object[] rowAddField(Row row, Object fieldValue) {
        Object[] rowValues = RowUtil.toArray(row);
        int len = rowValues.length;
        Object[] newValues = new Object[len + 1];
        System.arraycopy(rowValues, 0, newValues, 0, len);
        newValues[len] = fieldValue;
        return newValues;
    }

    /**
     * Builds new row metadata with the same fields and types plus one trailing field; the original
     * metadata is left as it is.
     */
    private RowMeta rowMetaAddField(RowMeta rowMeta, String fieldName, DataType fieldType) {
        int count = rowMeta.getFieldCount();
        String[] fieldNames = new String[count + 1];
        DataType[] dataTypes = new DataType[count + 1];
        List<DataType> dsDataType = rowMeta.getTypes();
        for (int i = 0; i < count; i++) {
            fieldNames[i] = rowMeta.getFieldName(i);
            dataTypes[i] = dsDataType.get(i);
        }
        fieldNames[count] = fieldName;
        dataTypes[count] = fieldType;
        return RowMetaFactory.createRowMeta(fieldNames, dataTypes);
    }


    /**
     * Loads one batch of a large-data report. The batch index is saved in the cached query
     * parameters, and a fresh plugin instance queries with a null selected object; its queryParam,
     * recorder and selectedObj fields are not set here. The batch passes through the extension
     * plugins with the task's columns and is cached. An empty batch returns a result with no cache
     * id.
     */
    @Override
    public ReportBatchQueryResult doQueryByBatch(ReportBatchQueryParameter parameter) {
        ReportTaskParam param = getReportCache().getReportTaskParam(parameter.getPageId(), parameter.getCtrlId());
        ReportQueryParam queryParam = getReportCache().getReportQueryParam(parameter.getPageId());
        if (param == null) {
            return null;
        }
        try (RWContext rwc = createRWContext(param.getReportName()); BDSyncThreadContext btc = BDSyncThreadContext.create("report");
             EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "doQueryByBatch")) {

            span.addLocaleTag("pageid", parameter.getPageId());
            span.addLocaleTag("ctrlId", parameter.getCtrlId());
            span.addLocaleTag("batchIndex", parameter.getBatchIndex());

            DataSet dataSet = null;
            try {
                AbstractReportListDataPlugin reportPlugin = getReportPlugin(param);
                prepareCurrentBatch(parameter.getPageId(), queryParam, parameter.getBatchIndex());
                dataSet = reportPlugin.query(queryParam, null);
                ReportTaskResult taskResult = getReportCache().getReportTaskResult(parameter.getPageId(),
                        parameter.getCtrlId());
                dataSet = exeDataSetExtPlugins(param.getPluginExtplugins(), param.getReportName(), dataSet, queryParam,
                        taskResult.getReportColumns());
                CacheHint cacheHint = CacheHint.getDefault();
                CachedDataSet cachedDataSet;
                int rootCounts = 0;
                if (queryParam.isTreeReportList()
                        && taskResult instanceof ReportTreeByBatchTaskResult) {
                    // Tree lists continue numbering after the rows already loaded, so sequence
                    // numbers stay unique across batches, and this batch's root count is returned.
                    Tuple<DataSet, AtomicInteger> data =
                            addSeqData(dataSet, taskResult.getRowCount() + 1);
                    cachedDataSet = data.item1.cache(cacheHint);
                    data.item1.close();
                    rootCounts = data.item2.get();
                } else {
                    cachedDataSet = dataSet.cache(cacheHint);
                }
                if (reportPlugin.getMessage() != null) {
                    getReportCache().setMessage(parameter.getPageId(), reportPlugin.getMessage());
                }
                // 处理返回结果
                if (cachedDataSet.getRowCount() == 0) {
                    return new ReportBatchQueryResult();
                } else {
                    return new ReportBatchQueryResult(cachedDataSet.getCacheId(), rootCounts);
                }
            } catch (AlgoExceedAllowMaxRowsToDiskException e) {
                log.error("数据写入磁盘超过5000w行", e);
                String message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
                throw new KDBizException(message);
            } catch (AlgoExceedAllowMaxRows4SortException e) {
                log.error("排序数据超过1000万", e);
                String message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。", "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
                throw new KDBizException(message);
            } catch (AlgoException e) {
                log.error("报表查询错误", e);
                String message = e.getMessage();
                if (message.startsWith("Cache dataset not found or timed out: ")) {
                    message = ResManager.loadKDString("界面访问超时，请重新查询或刷新。",
                            "ReportServiceImpl_9", BOS_MSERVICE_REPORT, new Object[0]);
                }
                throw new KDBizException(message);
            } catch (KDBizException e) {
                log.error("报表查询错误", e);
                throw new KDBizException(e.getMessage());
            } catch (KDException e) {
                log.error("报表查询错误", e);
                String message = e.getMessage();
                if (message.startsWith("DataSetCache exceed allow max rows:")) {
                    message = ResManager.loadKDString("所查询的数据量过大，请修改查询条件缩小查询范围。",
                            "ReportServiceImpl_8", BOS_MSERVICE_REPORT, new Object[0]);
                    throw new KDBizException(message);
                }
                throw new KDException(e, BosErrorCode.reportQueryError,
                        new Object[]{
                                ResManager.loadKDString("报表查询错误：{0}。",
                                        "ReportServiceImpl_4", BOS_MSERVICE_REPORT,
                                        new Object[]{dealStrEnding(e.getMessage())})
                        });
            } catch (Throwable t) {
                log.error("报表查询错误", t);
                throw new KDBizException(t.getMessage());
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }
    }

    /**
     * Convenience form that returns only the cache id of the batch, or null when the task
     * parameter is missing.
     */
    @Override
    public String doQueryByBatch(String pageId, String ctrlId, int batchIndex) {
        ReportBatchQueryResult reportBatchQueryResult = doQueryByBatch(new ReportBatchQueryParameter(pageId, ctrlId, batchIndex));
        if (reportBatchQueryResult != null) {
            return reportBatchQueryResult.getCacheId();
        }
        return null;
    }

    /**
     * Allows one row more than maxQuerySize and does not throw on overflow. With a limit of
     * 100000, up to 100001 rows are cached, and the extra row shows the limit was exceeded.
     */
    private CacheHint getCacheHint(int maxQuerySize) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "getCacheHint", EntityTraceHint.getHintDisLinkAPM())) {
            CacheHint cacheHint = CacheHint.getDefault();
            maxQuerySize++;
            // 超过允许的最大行数时不抛异常
            cacheHint.setAllowMaxRows(maxQuerySize);
            cacheHint.setThrowExceptionWhenExceedAllowMaxRows(false);
            span.addLocaleTag("maxQuerySize", maxQuerySize);
            return cacheHint;
        }
    }

    /**
     * When the row count exceeds the limit, a message states the limit in units of ten thousand
     * rows (200000 gives 20). It is appended to any existing message after a line break and saved
     * in the query parameters. The limit is stored for the control, and the overflow is reported
     * to CapacityLimiter without throwing.
     */
    private boolean recordLimitMessage(String pageId, String ctrlId, int totalCount, int maxQuerySize, ReportQueryParam queryParam) {
        ReportResultLimit limit = new ReportResultLimit(maxQuerySize);
        boolean isExceed = limit.isExceedLimitCount(totalCount);
        if (isExceed) {
            int maxQueryLimit = maxQuerySize / 10000;
            log.info("本次查询超行数上限（{}万行）", maxQueryLimit);
            String message = queryParam.getMessage();
            if (StringUtils.isNotBlank(message)) {
                message += "\r\n" + String.format(ResManager.loadKDString(
                        "本次查询超行数上限（%1$s万行），\r\n%2$s万行内数据查询成功，超出部分未查询。",
                        "ReportServiceImpl_11", BOS_MSERVICE_REPORT, new Object[0]), maxQueryLimit,
                        maxQueryLimit);
            } else {
                message = String.format(ResManager.loadKDString(
                        "本次查询超行数上限（%1$s万行），\r\n%2$s万行内数据查询成功，超出部分未查询。",
                        "ReportServiceImpl_11", BOS_MSERVICE_REPORT, new Object[0]), maxQueryLimit,
                        maxQueryLimit);
            }
            queryParam.setMessage(message);
            getReportCache().setReportResultLimit(pageId, ctrlId, limit);

            CapacityScene scene = new CapacityScene("bos.report.querytotallimit",
                    ResManager.loadKDString("报表查询行限流", "ReportServiceImpl_17",
                            BOS_MSERVICE_REPORT, new Object[0]),
                    maxQuerySize, true, true, true);
            scene.setMessageAppend(false);
            scene.setThrowExceptionWhenOverLimit(false);
            CapacityLimiter.limit(scene, totalCount, message);

        }
        return isExceed;
    }

    /**
     * True only when the filter exists, an option exists for the control, and that option asks for
     * the second-pass filter alone.
     */
    private boolean isOnly2ndFilter(String ctrlId, ReportQueryParam queryParam) {
        return !(queryParam.getFilter() == null
                || queryParam.getFilter().getCol2ndFilterOption(ctrlId) == null
                || !queryParam.getFilter().getCol2ndFilterOption(ctrlId).isOnly2ndFilter());
    }

    /**
     * True when there are no second-pass options and no configured field sorts; in that case any
     * earlier second-pass result is cleared instead of recomputed.
     */
    private boolean isReset2ndFilter(FilterInfo filterInfo) {
        if (filterInfo.getCol2ndFilterOptions() == null
                || filterInfo.getCol2ndFilterOptions().isEmpty()) {
            if (filterInfo.getReportFilterConfig() == null
                    || CollectionUtils.isEmpty(filterInfo.getReportFilterConfig().getFieldSorts())) {
                return true;
            }
            return false;
        }
        return false;
    }


    /**
     * 在已经查询到的结果基础上，对二次过滤与排序。
     *
     * @param pageId 界面ID
     * @param ctrlId 报表控件ID
     * @param param 报表查询配置
     * @param queryParam 报表用户请求的参数
     */
    private void col2ndFilter(String pageId, String ctrlId, ReportTaskParam param, ReportQueryParam queryParam) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "col2ndFilter", EntityTraceHint.getHintDisLinkAPM())) {
            if (queryParam.getFilter() == null) {
                return;
            }
            Col2ndFilterOption col2ndFilterOption = queryParam.getFilter().getCol2ndFilterOption(ctrlId);
            // A missing option is replaced by an empty one that is used only for this call and
            // never stored.
            if (col2ndFilterOption == null) {
                col2ndFilterOption = new Col2ndFilterOption(null, null);
            }
            // 每次进来重置为false
            col2ndFilterOption.setOnly2ndFilter(false);
            ReportTaskResult result = getReportCache().getReportTaskResult(pageId, ctrlId);// 已经初始化查询到结果了
            if (result == null) {
                return;
            }
            if (!isReset2ndFilter(queryParam.getFilter())) {
                ReportBatchQueryInfo queryByBatchInfo = getByBatchInfo(queryParam);
                if (queryByBatchInfo.isLargeData() && result instanceof ReportByBatchTaskResult) {
                    col2ndFilterLarge(pageId, ctrlId, param, queryParam, (ReportByBatchTaskResult) result, col2ndFilterOption);
                } else {
                    col2ndFilterNormal(pageId, ctrlId, param, queryParam, result, col2ndFilterOption);
                }
            } else {
                result.setFilter2ndResult(null, 0, null);
                getReportCache().setReportTaskResult(pageId, ctrlId, result);
            }
        }
    }

    /**
     * Filters the cached normal result. The source is the previous second-pass result when the
     * option says to build on it and that result exists; otherwise the unfiltered result is used.
     * Summaries are recomputed on the filtered rows, tree lists are renumbered, and the output is
     * cached under the same row limit as the main query.
     */
    private void col2ndFilterNormal(String pageId, String ctrlId, ReportTaskParam param,
                                    ReportQueryParam queryParam, ReportTaskResult result, Col2ndFilterOption col2ndFilterOption) {

        String datasetCacheId = result.getFilter2ndResultId();
        if (StringUtils.isBlank(datasetCacheId) || !col2ndFilterOption.isBaseCol2FilterResult()) {
            datasetCacheId = result.getBeforeFilterResultId();
        }
        if (StringUtils.isBlank(datasetCacheId)) {
            return;
        }
        DataSet col2ndFilterDataSet = null;
        try {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "col2ndFilterNormal", EntityTraceHint.getHintDisLinkAPM())) {

                List<ReportColumn> cols = result.getReportColumnList();
                MainEntityType rptEntityType = EntityMetadataCache.getDataEntityType(param.getReportName());
                CacheDataFilter cacheDataFilter = new CacheDataFilter();
                cacheDataFilter.setTreeReportList(queryParam.isTreeReportList());
                cacheDataFilter.setCol2ndResultMode(col2ndFilterOption.getCol2ndResultMode());

                col2ndFilterDataSet = cacheDataFilter.filterAndSort(datasetCacheId, rptEntityType, cols,
                        col2ndFilterOption.getFilterItemInfos(),
                        getOrderBy(col2ndFilterOption, queryParam.getFilter().getReportFilterConfig()));
                if (col2ndFilterDataSet != null) {
                    Map<String, Object> summaryResultMap = null;
                    // 计算过滤结果的合计
                    List<AbstractReportColumn> sumCols = getSummaryColumns(cols, param);
                    if (!sumCols.isEmpty()) {
                        try (DataSet sumDataSet = col2ndFilterDataSet.copy()) {
                            summaryResultMap = getSummary(sumCols, sumDataSet);
                        }
                    } else {
                        summaryResultMap = new HashMap<>(0);
                    }

                    // 重排序号列
                    if (queryParam.isTreeReportList()) {
                        // With isFilter true, the existing fseq and isgroupnode values are
                        // overwritten, not appended, because the filtered rows already have those
                        // fields.
                        col2ndFilterDataSet = resetSeqByModel(col2ndFilterDataSet.getRowMeta(), col2ndFilterDataSet, true,
                                col2ndFilterOption.getCol2ndResultMode());
                    }
                    // 输出缓存，输出结果.
                    CachedDataSet cachedDataSet = col2ndFilterDataSet.cache(getCacheHint(getMaxQuerySize(pageId, ctrlId)));
                    result.setFilter2ndResult(cachedDataSet.getCacheId(), cachedDataSet.getRowCount(),
                            summaryResultMap);
                } else {
                    result.setFilter2ndResult(null, 0, null);
                }
                getReportCache().setReportTaskResult(pageId, ctrlId, result);
            }
        } finally {
            if (col2ndFilterDataSet != null) {
                col2ndFilterDataSet.close();
            }
        }
    }

    /**
     * Filters a large-data result. Missing batches are loaded first, then all cached batches (or
     * the previous second-pass result) are merged, filtered and sorted. No summaries are computed.
     */
    private void col2ndFilterLarge(String pageId, String ctrlId, ReportTaskParam param,
                                   ReportQueryParam queryParam, ReportByBatchTaskResult result, Col2ndFilterOption col2ndFilterOption) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "col2ndFilterLarge", EntityTraceHint.getHintDisLinkAPM())) {

            ReportBatchLoadInfo batchLoadInfo = result.getBatchLoadInfo();

            // 1.先把所有批次都加载到可缓存范围，然后把所有CachedDataSet合并到一个DataSet上
            // 2.做过滤排序后再输出

            if (!result.getBatchLoadInfo().isAllBatchLoaded()) {

                // Loading resumes after the highest batch index already loaded; with nothing
                // loaded, the index starts at -1, so the first batch fetched is 0.
                int batchIndex = -1;
                for (Map.Entry<Integer, Integer> entry : batchLoadInfo.getBatchIndex2RowCounts().entrySet()) {
                    if (entry.getKey() > batchIndex) {
                        batchIndex = entry.getKey();
                    }
                }

                ReportBatchQueryInfo batchQueryInfo = getByBatchInfo(queryParam);

                int count = 0;
                // 防护：每次最多查询100批次
                while (!result.getBatchLoadInfo().isAllBatchLoaded()
                        && result.getBatchLoadInfo().getLoadedRowCount() < batchQueryInfo.getMaxRowCountCached()
                        && count < 100) {
                    count++;
                    batchIndex++;
                    String cacheId = doQueryByBatch(pageId, ctrlId, batchIndex);
                    int startIndex = batchIndex * batchQueryInfo.getCountPerBatch();
                    int length = batchQueryInfo.getCountPerBatch();
                    result.addBatchData(startIndex, length, batchIndex, cacheId);
                    getReportCache().setReportTaskResult(pageId, ctrlId, result);
                }
            }

            DataSet srcDataSet = null;
            DataSet col2ndFilterDataSet = null;
            Algo algo = Algo.create(this.getClass().getName() + "#col2ndFilterLarge");
            try {
                if (col2ndFilterOption.isBaseCol2FilterResult()
                        && StringUtils.isNotBlank(result.getFilter2ndResultId())) {
                    CachedDataSet cachedDataSet = Algo.getCacheDataSet(result.getFilter2ndResultId());
                    srcDataSet = cachedDataSet.toDataSet(algo, false);
                } else {
                    // All loaded batches are unioned into one DataSet before filtering, so the
                    // filter and sort see every loaded row at once.
                    for (Map.Entry<Integer, String> entry : batchLoadInfo.getBatchIndex2CachedDataSetIds().entrySet()) {
                        CachedDataSet cachedDataSet = Algo.getCacheDataSet(entry.getValue());
                        if (srcDataSet == null) {
                            srcDataSet = cachedDataSet.toDataSet(algo, false);
                        } else {
                            srcDataSet = srcDataSet.union(cachedDataSet.toDataSet(algo, false));
                        }
                    }
                }

                List<ReportColumn> cols = result.getReportColumnList();
                MainEntityType rptEntityType = EntityMetadataCache.getDataEntityType(param.getReportName());
                CacheDataFilter cacheDataFilter = new CacheDataFilter();
                cacheDataFilter.setTreeReportList(queryParam.isTreeReportList());
                cacheDataFilter.setCol2ndResultMode(col2ndFilterOption.getCol2ndResultMode());
                col2ndFilterDataSet = cacheDataFilter.filterAndSort(srcDataSet, rptEntityType, cols,
                        col2ndFilterOption.getFilterItemInfos(),
                        getOrderBy(col2ndFilterOption, queryParam.getFilter().getReportFilterConfig()));

                if (col2ndFilterDataSet != null) {
                    // 大数据量不计算过滤结果的合计
                    Map<String, Object> summaryResultMap = new HashMap<>(0);

                    // 重排序号列
                    if (queryParam.isTreeReportList()) {
                        col2ndFilterDataSet = resetSeqByModel(col2ndFilterDataSet.getRowMeta(), col2ndFilterDataSet, true,
                                col2ndFilterOption.getCol2ndResultMode());
                    }

                    // 输出缓存，输出结果.
                    CachedDataSet cachedDataSet = col2ndFilterDataSet.cache(getCacheHint(getMaxQuerySize(pageId, ctrlId)));
                    result.setFilter2ndResult(cachedDataSet.getCacheId(), cachedDataSet.getRowCount(),
                            summaryResultMap);
                } else {
                    result.setFilter2ndResult(null, 0, null);
                }
                getReportCache().setReportTaskResult(pageId, ctrlId, result);
            } finally {
                if (srcDataSet != null) {
                    srcDataSet.close();
                }
                if (col2ndFilterDataSet != null) {
                    col2ndFilterDataSet.close();
                }
            }
        }
    }

    /**
     * Returns the limit cached for the control, or the system parameter multiplied by 10000 (a
     * parameter of 10 gives 100000 rows).
     */
    private int getMaxQuerySize(String pageId, String ctrlId) {
        ReportResultLimit limit = getReportCache().getReportResultLimit(pageId, ctrlId);
        if (limit == null) {
            return ReportSysPublicParameter.getMaxQueryLimit() * 10000;
        } else {
            return limit.getLimitCount();
        }
    }

    /**
     * 添加基础资料权限过滤
     *
     * @param queryParam 查询参数
     * @param entityId   实体
     * @param entityType 数据实体
     * @param mainDataSet 报表查询数据
     * @return dataSet
     */
    private DataSet joinDefaultPermissionFilters(ReportQueryParam queryParam, String entityId, MainEntityType entityType, DataSet mainDataSet) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "joinDefaultPermissionFilters", EntityTraceHint.getHintDisLinkAPM())) {
            // 行级列级基础资料权限
            List<ReportBaseDataFilterInfo> bdRightQFilters = queryParam.getFilter().getBdRightQFilters();
            if (CollectionUtils.isEmpty(bdRightQFilters)) {
                return mainDataSet;
            }
            RowMeta rowMeta = mainDataSet.getRowMeta();
            // The original column aliases are captured once, before any join, so each join
            // projects back to the same columns and joined key fields never leak into the result.
            String[] result = new String[rowMeta.getFieldCount()];
            for (int i = 0; i < result.length; i++) {
                result[i] = rowMeta.getFieldAlias(i);
            }
            for (ReportBaseDataFilterInfo bdRightQFilter : bdRightQFilters) {
                span.addTag("fileldKey", bdRightQFilter.getFieldKey());
                span.addTag("entityNumber", bdRightQFilter.getEntityNumber());
                span.addLocaleTag("qFilters", bdRightQFilter.getQFilters());
                if (StringUtils.isBlank(bdRightQFilter.getFieldKey())
                        || StringUtils.isBlank(bdRightQFilter.getEntityNumber())
                        || CollectionUtils.isEmpty(bdRightQFilter.getQFilters())) {
                    continue;
                }
                ReportFilterField reportFilterField =
                        findDataSourceField(bdRightQFilter.getFieldKey(), entityId, queryParam.getReportFilterFieldConfig());
                if (reportFilterField == null) {
                    continue;
                }
                String filterFieldName = getFilterFieldName(entityType, reportFilterField.getFieldName());
                span.addTag("filterFieldName", filterFieldName);
                if (StringUtils.isBlank(filterFieldName)) {
                    continue;
                }
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bdRightQFilter.getEntityNumber());
                DataSet joinDataSet = ORM.create().queryDataSet(this.getClass().getName() + bdRightQFilter.getEntityNumber(),
                        bdRightQFilter.getEntityNumber(), dataEntityType.getPrimaryKey().getName(),
                        bdRightQFilter.getQFilters().toArray(new QFilter[0]));
                mainDataSet = mainDataSet.join(joinDataSet, JoinType.INNER)
                        .on(filterFieldName, dataEntityType.getPrimaryKey().getName()).select(result).finish();
                joinDataSet.close();
            }
        } catch (RuntimeException e) {
            log.error("ReportServiceImpl.joinDefaultPermissionFilters error", e);
            throw e;
        }
        return mainDataSet;
    }

    /**
     * Maps a data source field to the join column. For "entry.field" the second segment is
     * checked. A base-data field is returned unchanged; a multi-base-data field "tags" becomes
     * "tags.fbasedataid". Any other type, or a blank name, gives null, and the caller skips the
     * entry.
     */
    private String getFilterFieldName(MainEntityType entityType, String fieldName) {
        if (StringUtils.isNotBlank(fieldName)) {
            String[] split = fieldName.split("\\.");
            IDataEntityProperty property = entityType.findProperty(split[0]);
            if (property instanceof EntryProp && split.length == 2) {
                property = entityType.findProperty(split[1]);
            }
            if (property instanceof BasedataProp) {
                return fieldName;
            } else if (property instanceof MulBasedataProp) {
                return String.format("%s.fbasedataid", fieldName);
            }
        }
        return null;
    }

    /**
     * Picks the concurrency scene for the report. The custom parameter
     * bos_reportConcurrencyQueryLimit set to "false" returns an empty code. Otherwise the code
     * comes from the cached report limit configuration for the entity number, the last matching
     * row winning. A blank code, or an error while reading, falls back to REPORT_QUERY_LIMIT.
     */
    private String getLimitSceneCode(String entityId, ReportQueryParam queryParam) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "getLimitSceneCode", EntityTraceHint.getHintDisLinkAPM())) {
            if (queryParam != null && !CollectionUtils.isEmpty(queryParam.getCustomParam())) {
                Object queryLimit = queryParam.getCustomParam().get("bos_reportConcurrencyQueryLimit");
                span.addLocaleTag("bos_reportConcurrencyQueryLimit", queryLimit);
                if (queryLimit != null && StringUtils.equals("false", queryLimit.toString())) {
                    return "";
                }
            }
            Map<Object, DynamicObject> data = BusinessDataReader.loadFromCache("bos_report_limit_config", "querylimit",
                    new QFilter[]{new QFilter("entitynumber.number", "=", entityId)});
            String sceneCode = null;
            if (data != null && data.size() > 0) {
                for (DynamicObject value : data.values()) {
                    sceneCode = value.getString("querylimit");
                }
            }
            if (StringUtils.isBlank(sceneCode)) {
                sceneCode = "REPORT_QUERY_LIMIT";
            }
            span.addLocaleTag("sceneCode", sceneCode);
            return sceneCode;
        } catch (Exception e) {
            log.warn("获取报表限流配置报错", e);
        }
        return "REPORT_QUERY_LIMIT";
    }

    /**
     * Only for scenes that allow one query per user, the concurrent id and page id are written
     * under a key of account, user, report and "query". Each new query overwrites the entry, so
     * the latest query becomes the current one, and its id is kept in ThreadCache for this thread.
     * Errors are logged and ignored.
     */
    private void recordConcurrencyLimitId(String sceneCode, String entityId, String concurrentID, String pageId) {
        try {
            ConcurrentScene scenes = ConcurrentSceneManager.getScene(sceneCode);
            if (scenes != null && scenes.isSingleUserLimit1()) {
                Map<String, String> data = new HashMap<>(3);
                data.put("concurrentid", concurrentID);
                data.put("pageid", pageId);
                cache.put(String.format("%s.%s.%s.%s", CacheKeyUtil.getAcctId(),
                        RequestContext.get().getUserId(), entityId, "query"), data);
                ThreadCache.put("concurrentid", concurrentID);
                log.info("recordConcurrencyLimitId, entityId={}, sceneCode={}, pageId={}, concurrentID={}",
                        new Object[]{entityId, sceneCode, concurrentID, pageId});
            }
        } catch (Exception e) {
            log.warn("缓存限流信息异常", e);
        }
    }

    /**
     * Stores the task result unless a newer limited query took over. When the shared cache holds a
     * different concurrent id from this thread's, this result is closed. If the newer query
     * belongs to another page, a "query was terminated" error is raised; if it is the same page,
     * the result is dropped silently. Unlimited queries, or a missing shared entry, always store.
     */
    private void setReportTaskResult(ReportTaskParam param, String pageId, String ctrlId, ReportTaskResult result) {
        Object noLimit = ThreadCache.get("bos_noLimit");
        if (noLimit == null || StringUtils.equals("false", noLimit.toString())) {
            Map<String, String> data = cache.getAll(String.format("%s.%s.%s.%s",
                    CacheKeyUtil.getAcctId(), RequestContext.get().getUserId(), param.getReportName(), "query"));
            if (!CollectionUtils.isEmpty(data)) {
                String concurrentID = data.get("concurrentid");
                Object currentID = ThreadCache.get("concurrentid");
                if (StringUtils.isNotEmpty(concurrentID) && currentID != null && !StringUtils.equals(concurrentID, currentID.toString())) {
                    String currentPageId = data.get("pageid");
                    if (result != null) {
                        result.close();
                    }
                    if (!StringUtils.equals(pageId, currentPageId)) {
                        throw new KDBizException(ResManager.loadKDString("该报表进行的查询任务已经被终止。", "ReportServiceImpl_13",
                                BOS_MSERVICE_REPORT, new Object[0]));
                    } else {
                        return;
                    }
                }
            }
        }
        getReportCache().setReportTaskResult(pageId, ctrlId, result);
    }

    /**
     * 查询报表所有列（包含界面配置的列和插件提供的动态列）
     */
    public String fetchRptAllColumns(String formId) {
        List<AbstractReportColumn> columns = _fetchRptAllColumns(formId);
        List<ReportColumn> cols = new ArrayList<>(10);
        setReportColumns(columns, cols);
        return SerializationUtils.toJsonString(cols);
    }

    /**
     * Returns the column tree Java-serialized and Base64-encoded, so groups and concrete column
     * subtypes survive.
     */
    @Override
    public String fetchRptAllColumnsPreservingType(String formId) {
        List<AbstractReportColumn> columns = _fetchRptAllColumns(formId);
        return toSerializedString(columns);
    }

    /**
     * Loads the report form's runtime metadata, finds the report list control and starts from its
     * configured columns. It then adds dynamic columns from the query plugin and the extension
     * plugins, skipping field keys already configured at the top level. Returns null when there is
     * no metadata or no report list control.
     */
    private List<AbstractReportColumn> _fetchRptAllColumns(String formId) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "fetchRptAllFieldsEntityType", EntityTraceHint.getHintDisLinkAPM())) {
            MetadataService metadataService = (MetadataService) ServiceFactory.getService(MetadataService.class);
            String dataJson = metadataService.loadFormRuntimeMeta(formId, RuntimeMetaType.Form.getValue(), formId);
            if (StringUtils.isBlank(dataJson)) {
                return null;
            }
            ReportForm reportForm = (ReportForm) ControlTypes.fromJsonString(dataJson);
            List<Control> controls = reportForm.getItems();

            // 标记已经有的字段，避免重复
            Set<String> keys = new HashSet<>(10);
            List<AbstractReportColumn> cols = new ArrayList<>(10);
            // 获取界面已经配置的所有列
            ReportList reportList = getReportList(controls);
            if (reportList == null) {
                return null;
            }
            List<AbstractReportColumn> items = reportList.getColumns();
            cols.addAll(items);
            for (AbstractReportColumn column : items) {
                keys.add(getFieldKey(column));
            }
            span.addLocaleTag("columns_from_report", keys);
            // 获取服务插件设置的所有列
            DynamicReportColumnEvent event = new DynamicReportColumnEvent();
            event.setRptFormId(formId);
            IReportListDataPlugin reportListDataPlugin = reportList.initQueryPlugin();
            if (reportListDataPlugin != null) {
                reportListDataPlugin.getDynamicColumns(event);
            }
            span.addLocaleTag("columns_from_queryplugin", event.getColumns());
            List<Plugin> plugins = reportList.getReportExtPlugins();
            if (!CollectionUtils.isEmpty(plugins)) {
                reportQueryProxy = new ReportServiceProxyPlugin(plugins, -1);
                reportQueryProxy.fireGetDynamicColumns(event);
            }
            // 使用保留类型列表
            List<AbstractReportColumn> preservingColumns = event.getPreservingColumns();
            span.addLocaleTag("columns_from_extplugin", preservingColumns);
            for (AbstractReportColumn column : preservingColumns) {
                // 跳过界面已配置的列
                if (keys.contains(getFieldKey(column))) {
                    continue;
                }
                cols.add(column);
            }
            return cols;
        }
    }

    /**
     * Searches the controls depth first for a ReportList whose key is "reportlistap". A ReportList
     * with any other key is neither returned nor searched into.
     */
    private ReportList getReportList(List<Control> controls) {
        if (!CollectionUtils.isEmpty(controls)) {
            // 递归查找报表列表控件
            for (Control control : controls) {
                if (control instanceof ReportList) {
                    if (("reportlistap").equals(control.getKey())) {
                        return (ReportList) control;
                    }
                } else if (control instanceof Container) {
                    List<Control> items = ((Container) control).getItems();
                    ReportList reportList = getReportList(items);
                    if (reportList != null) {
                        return reportList;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs the extension plugins in two stages: first the report's own plugins through an
     * AfterQueryEvent, then the globally registered BOS_REPORT_QUERY plugins with the entity type
     * and columns. Each stage may replace the DataSet, and the last one is returned.
     */
    private DataSet exeDataSetExtPlugins(List<Plugin> extPlugins, String entityNumber, DataSet dataSet, ReportQueryParam queryParam
            , List<AbstractReportColumn> columns) {
        //自定义插件查询QueryAfterEvent
        if (!CollectionUtils.isEmpty(extPlugins)) {// 扩展的插件
            ReportServiceProxyPlugin reportQueryProxy = new ReportServiceProxyPlugin(extPlugins);
            AfterQueryEvent event = new AfterQueryEvent(queryParam, dataSet);
            reportQueryProxy.fireAfterQuery(event);
            dataSet = event.getDataSet();
        }
        ReportQueryExtPluginProxy reportQueryExtPluginProxy = ReportQueryExtPluginProxy.create(BOS_REPORT_QUERY);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        ReportQueryExtEvent queryExtEvent = new ReportQueryExtEvent(dataEntityType, queryParam, columns, dataSet);
        reportQueryExtPluginProxy.fireAfterQuery(queryExtEvent);
        return queryExtEvent.getDataSet();
    }

    /**
     * The FLAT mode numbers rows in their current order; any other mode numbers them by tree
     * hierarchy.
     */
    private DataSet resetSeqByModel(RowMeta rowMeta, DataSet dataSet, boolean isFilter,
                                   TreeDataMode col2ndResultMode) {
        if (col2ndResultMode == TreeDataMode.FLAT) {
            return this.resetSeqFlat(rowMeta, dataSet, isFilter);
        } else {
            return resetSeq(rowMeta, dataSet, isFilter);
        }
    }

    /**
     * 平面模式
     */
    private DataSet resetSeqFlat(RowMeta rowMeta, DataSet dataSet, boolean isFilter) {
        int fseqIndex = rowMeta.getFieldIndex("fseq");
        int groupNodeIndex = rowMeta.getFieldIndex("isgroupnode", false);
        List<Object[]> seqRows = new ArrayList<>();
        int seq = 1;
        for (Row row : dataSet) {
            seqRows.add(buildSeqRow(row, isFilter, fseqIndex, seq, groupNodeIndex, false));
            seq++;
        }
        DataSet ds = Algo.create(this.getClass().getName()).createDataSet(seqRows.iterator(), rowMeta);
        return ds.orderBy(new String[]{"fseq"});
    }

    /**
     * 树模式
     *
     * @param isFilter 是否二次过滤
     */
    private DataSet resetSeq(RowMeta rowMeta, DataSet dataSet, boolean isFilter) {
        DataSet copyDs = dataSet.copy();
        Map<String, List<String>> parentData = new LinkedHashMap<>();
        for (Row row : copyDs) {
            String pid = row.getString("pid");
            String rid = row.getString(ROWID);
            if (parentData.containsKey(pid)) {
                parentData.get(pid).add(rid);
            } else {
                List<String> rowidList = new ArrayList<>();
                rowidList.add(rid);
                parentData.put(pid, rowidList);
            }
        }
        if (copyDs != null) {
            copyDs.close();
        }

        Map<String, Integer> seqMap = new HashMap<>();
        Set<String> groupWithChild = new HashSet<>(10);
        AtomicInteger seqIndex = new AtomicInteger();
        seqIndex.set(1);

        // pid为“0”为顶层数据
        if (!parentData.isEmpty()) {
            List<String> pList = parentData.get("0");
            resetRowData(parentData, seqMap, pList, seqIndex, groupWithChild);
        }

        int fseqIndex = rowMeta.getFieldIndex("fseq");
        int groupNodeIndex = rowMeta.getFieldIndex("isgroupnode", false);

        List<Object[]> seqRows = new ArrayList<>();
        for (Row row : dataSet) {
            String rowId = row.getString(ROWID);
            seqRows.add(buildSeqRow(row, isFilter, fseqIndex, seqMap.get(rowId), groupNodeIndex,
                    groupWithChild.contains(rowId)));
        }
        DataSet ds = Algo.create(this.getClass().getName()).createDataSet(seqRows.iterator(), rowMeta);
        return ds.orderBy(new String[]{"fseq"});
    }

    /**
     * Without filtering, fseq is appended as a new last field. With filtering, the existing fseq
     * slot is overwritten, and isgroupnode too when the metadata has that field (index above -1).
     */
    private Object[] buildSeqRow(Row row, boolean isFilter, int fseqIndex, Object seq, int groupNodeIndex,
                                 boolean isGroupNode) {
        Row perRow = RowUtil.persist(row);
        Object[] newRow;
        if (!isFilter) {
            newRow = rowAddField(perRow, seq);
        } else {
            newRow = RowUtil.toArray(perRow);
            newRow[fseqIndex] = seq;
            if (groupNodeIndex > -1) {
                newRow[groupNodeIndex] = isGroupNode;
            }
        }

        return newRow;
    }

    /**
     * Orders from the second-pass option take priority. Otherwise each configured field sort
     * becomes "field asc" or "field desc"; sort type 1 on fname gives "fname desc". An unknown
     * sort type leaves only a trailing space after the name. With neither source, an empty array
     * is returned.
     */
    private String[] getOrderBy(Col2ndFilterOption option, ReportFilterConfig reportFilterConfig) {
        if (option != null && option.getOrderbys() != null && option.getOrderbys().length > 0) {
            return option.getOrderbys();
        }
        if (reportFilterConfig == null || CollectionUtils.isEmpty(reportFilterConfig.getFieldSorts())) {
            return new String[0];
        }
        List<ReportFieldSort> fieldSorts = reportFilterConfig.getFieldSorts();
        String[] orderbys = new String[fieldSorts.size()];
        for (int i = 0; i < fieldSorts.size(); i++) {
            ReportFieldSort fieldSort = fieldSorts.get(i);
            orderbys[i] = fieldSort.getFieldName() + " " + getSortName(fieldSort.getSortType().getValue());
        }
        return orderbys;
    }

    private String getSortName(int sortStyle) {
        if (sortStyle == 0) {
            return "asc";
        } else if (sortStyle == 1) {
            return "desc";
        } else {
            return "";
        }
    }

    /**
     * Java-serializes the object to bytes and Base64-encodes them; any serialization failure is
     * rethrown unchecked.
     */
    private String toSerializedString(Object obj) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(obj);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the field key for group, leaf and operation columns, and an empty string for any
     * other column type, so all such columns share the same duplicate key.
     */
    private String getFieldKey(AbstractReportColumn column) {
        if (column instanceof ReportColumnGroup) {
            return ((ReportColumnGroup) column).getFieldKey();
        } else if (column instanceof ReportColumn) {
            return ((ReportColumn) column).getFieldKey();
        } else if (column instanceof ReportOperationColumn) {
            return ((ReportOperationColumn) column).getFieldKey();
        }
        return "";
    }

}
