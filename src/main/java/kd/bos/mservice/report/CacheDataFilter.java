/*
 * Applies a second-pass column-header filter and sort to a report DataSet, either fetched from the
 * Algo cache by id or passed in directly. The public filterAndSort overloads use
 * ColHeaderFilterParse to turn the filter items and order columns into a formula script, order-by
 * strings, a column-key to cell-key map and join columns. executeFilterAndSort then runs a fixed
 * pipeline: aliasing select, joins, FormulaFilter, ordering, and a closing select back to the
 * original fields. dataSetFields and ignoreCaseKeys are instance state written early in a call and
 * read later in it, so an instance carries per-call state. For tree lists not in FLAT mode, the
 * matches are widened to include all their ancestor rows and then sorted again.
 */
package kd.bos.mservice.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.TreeDataMode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 过滤/排序DataSet
 */
class CacheDataFilter {

    /**
     * Shared logger; used only to record the failure before an AlgoException is turned into a
     * KDBizException.
     */
    private static final Log log = LogFactory.getLog(CacheDataFilter.class);

    /**
     * Span type shared by every trace span this class opens.
     */
    private static final String SPAN_TYPE = "ReportService";

    /**
     * join前后查询的原来dataset中的字段。
     */
    private String[] dataSetFields = null;

    /**
     * Resource project key passed to ResManager.loadKDString for the localized timeout message.
     */
    private static final String BOS_MSERVICE_REPORT = "bos-mservice-report";

    /**
     * 忽略大小写的列primaryKey。（非cellkey）
     */
    private Set<String> ignoreCaseKeys;

    /**
     * 是否树形列表
     */
    private boolean treeReportList = false;

    /**
     * 二次过滤结果的展示形态
     */
    private TreeDataMode col2ndResultMode = TreeDataMode.TREE;

    /**
     * 设置是否树形列表
     * 
     * @param treeReportList
     *            是否树形列表
     */
    public void setTreeReportList(boolean treeReportList) {
        this.treeReportList = treeReportList;
    }

    /**
     * Only FLAT skips the ancestor expansion in doFilterAndSort; the default TREE keeps parent
     * rows of every match.
     */
    public void setCol2ndResultMode(TreeDataMode col2ndResultMode) {
        this.col2ndResultMode = col2ndResultMode;
    }

    /**
     * 过滤/排序缓存DataSet，返回处理后的DataSet
     * 
     * @param cacheDataSetId
     *            缓存DataSet Id
     * @param rptEntityType
     *            报表实体
     * @param columns
     *            列集合
     * @param filterItemInfoList
     *            列过滤器集合
     * @param orderCols
     *            排序列
     * @return
     *         处理后的DataSet
     */
    public DataSet filterAndSort(String cacheDataSetId, MainEntityType rptEntityType,
            List<ReportColumn> columns, List<FilterItemInfo> filterItemInfoList, String[] orderCols) {
        // Tags are added only for realtime spans, so building their values costs nothing when
        // tracing is off.
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "CacheDataFilter.filterAndSort")) {
            if (span.isRealtime()) {
                span.addLocaleTag("cacheDataSetId", cacheDataSetId);
                span.addLocaleTag("filterItemInfoList", filterItemInfoList);
                span.addLocaleTag("orderCols", orderCols);
            }

            // Returns null rather than the cached set when there is nothing to filter or sort;
            // callers must treat null as "keep the current data".
            if ((filterItemInfoList == null || filterItemInfoList.isEmpty()) &&
                    (orderCols == null || orderCols.length == 0)) {
                // 无需二次过滤和排序，直接返回null
                return null;
            }

            // A blank cache id also yields null, before any cache lookup is attempted.
            if (StringUtils.isBlank(cacheDataSetId)) {
                return null;
            }

            // A missing or expired cache entry surfaces as an AlgoException, which the catch below
            // turns into a user-facing message.
            CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheDataSetId);
            // The cached rows are materialized into a DataSet under a new Algo context named after
            // this class and method.
            DataSet dataSet = cachedDataSet.toDataSet(Algo.create(getClass().getName() + "#filterAndSort"), false);
            if (span.isRealtime()) {
                span.addLocaleTag("dataSet.fields", dataSet.getRowMeta().getFieldNames());
                span.addLocaleTag("columns", columns);
            }

            // 根据过滤器和排序列创建计算脚本
            ColHeaderFilterParse filterParse = new ColHeaderFilterParse(rptEntityType, columns, dataSet.getRowMeta());
            filterParse.setFilterItemInfos(filterItemInfoList);
            // LinkedHashMap keeps the parser's insertion order, so joins later run in that same
            // order.
            Map<String, JoinRefColumn> joinColumnMap = new LinkedHashMap<>(4);

            // 过滤字段alias
            Map<String, String> colKeyMap = new HashMap<>(4);// 列键->cellKey

            // 构造过滤条件
            String filter = filterParse.buildScript(filterItemInfoList, colKeyMap, joinColumnMap);
            // Stored on the instance because doFilter reads it later in this same call, when it
            // builds the FormulaFilter.
            ignoreCaseKeys = filterParse.getIgnoreCaseKeys();

            // 构造排序条件
            String[] orderbys = filterParse.buildOrderBy(orderCols, colKeyMap, joinColumnMap);

            // Delegates to the overload that takes the already built script, order-bys and maps.
            return filterAndSort(dataSet, filter, orderbys, colKeyMap, joinColumnMap);
        } catch (AlgoException e) {
            // 缓存丢失 或 获取缓存过期
            String message = e.getMessage();
            // Every AlgoException is logged and rethrown as KDBizException; only the cache-expiry
            // message is replaced.
            log.error("报表二次查询/过滤报错", e);

            // 提示用户操作
            if (message.startsWith("Cache dataset not found or timed out: ")) {
                // The expiry text is swapped for a localized prompt to re-query or refresh; any
                // other message passes through unchanged.
                message = ResManager.loadKDString("界面访问超时，请重新查询或刷新。", "CacheDataFilter_0", BOS_MSERVICE_REPORT);
            }
            throw new KDBizException(message);
        }
    }

    /**
     * Same flow as the cache-id overload but on a caller-supplied DataSet; dataSet must be
     * non-null because its RowMeta is read unconditionally, and AlgoException is not translated
     * here.
     */
    public DataSet filterAndSort(DataSet dataSet, MainEntityType rptEntityType,
            List<ReportColumn> columns, List<FilterItemInfo> filterItemInfoList, String[] orderCols) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "CacheDataFilter.filterAndSort")) {
            if (span.isRealtime()) {
                span.addLocaleTag("filterItemInfoList", filterItemInfoList);
                span.addLocaleTag("orderCols", orderCols);
                span.addLocaleTag("dataSet.fields", dataSet.getRowMeta().getFieldNames());
                span.addLocaleTag("columns", columns);
            }

            if ((filterItemInfoList == null || filterItemInfoList.isEmpty())
                    && (orderCols == null || orderCols.length == 0)) {
                // 无需二次过滤和排序，直接返回null
                return null;
            }

            // 根据过滤器和排序列创建计算脚本
            ColHeaderFilterParse filterParse = new ColHeaderFilterParse(rptEntityType, columns, dataSet.getRowMeta());
            filterParse.setFilterItemInfos(filterItemInfoList);
            Map<String, JoinRefColumn> joinColumnMap = new LinkedHashMap<>(4);

            // 过滤字段alias
            Map<String, String> colKeyMap = new HashMap<>(4);// 列键->cellKey

            // 构造过滤条件
            String filter = filterParse.buildScript(filterItemInfoList, colKeyMap, joinColumnMap);
            ignoreCaseKeys = filterParse.getIgnoreCaseKeys();

            // 构造排序条件
            String[] orderbys = filterParse.buildOrderBy(orderCols, colKeyMap, joinColumnMap);

            // Shares the same pipeline as the cache-id overload from here on.
            return filterAndSort(dataSet, filter, orderbys, colKeyMap, joinColumnMap);
        }
    }

    /**
     * 过滤/排序 传入DataSet，创建一个新的DataSet返回
     * 
     * @param dataSet
     *            传入DataSet
     * @param filter
     *            过滤器
     * @param orderbys
     *            排序器
     * @param colKeyMap
     *            col key -> field key
     * @param joinColumnMap
     *            关联字段列表
     * @return DataSet
     */
    public DataSet filterAndSort(DataSet dataSet, String filter, String[] orderbys, Map<String, String> colKeyMap,
            Map<String, JoinRefColumn> joinColumnMap) {

        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "CacheDataFilter.doFilterAndSort")) {
            if (span.isRealtime()) {
                span.addLocaleTag("filter", filter);
                span.addLocaleTag("orderbys", orderbys);
                span.addLocaleTag("colKeyMap", colKeyMap);
                span.addLocaleTag("joinColumnMap", joinColumnMap);
            }

            // With no filter, no order and no joins the input is returned as is, unlike the other
            // overloads, which return null when there is nothing to do.
            if (StringUtils.isBlank(filter) && (orderbys == null || orderbys.length == 0)
                    && (joinColumnMap == null || joinColumnMap.isEmpty())) {
                return dataSet;
            }

            // A null dataSet gives null instead of running the pipeline.
            if (dataSet != null) {
                return doFilterAndSort(dataSet, filter, orderbys, colKeyMap, joinColumnMap);
            } else {
                return null;
            }
        }
    }

    /**
     * 进行过滤并排序
     *
     * @param dataSet
     *            源集合
     * @param filter
     *            过滤器脚本
     * @param orderbys
     *            排序脚本
     * @param colKeyMap
     *            过滤查询列
     * @param joinColumnMap
     *            关联字段列表
     * @return DataSet
     */
    protected DataSet doFilterAndSort(DataSet dataSet, String filter, String[] orderbys, Map<String, String> colKeyMap,
            Map<String, JoinRefColumn> joinColumnMap) {

        // The copy is taken first so the tree branch still has the full, unfiltered rows after the
        // pipeline has used dataSet.
        DataSet copyDataSet = dataSet.copy();

        DataSet outSet = executeFilterAndSort(dataSet, filter, orderbys, colKeyMap, joinColumnMap);

        // Plain lists, and tree lists in FLAT mode, return the filtered rows exactly as they came
        // out of the pipeline.
        if (treeReportList && col2ndResultMode != TreeDataMode.FLAT) {
            // 非平铺时，通过id反查到pid，并在dataSet中取pid，直到pid为“0”
            outSet = findParentIds(copyDataSet, outSet);
            if (orderbys != null && orderbys.length > 0) {
                if (joinColumnMap != null) {
                    // 将所有关联字段的过滤条件清空，否则过滤树无法展开
                    for (JoinRefColumn joinRefColumn : joinColumnMap.values()) {
                        // Filter items on flex join columns are cleared so the rerun join cannot
                        // drop the ancestor rows that were just added.
                        if (joinRefColumn instanceof IJoinFlexColumn) {
                            ((IJoinFlexColumn) joinRefColumn).clearFilterItemInfos();
                        }
                    }
                }
                // 针对所有id在集合中的DataSet重新进行排序，以确保排序的正确性
                outSet = executeFilterAndSort(outSet, null, orderbys, colKeyMap, joinColumnMap);
            }
        } else {
            copyDataSet.close();
        }

        return outSet;
    }

    /**
     * 真正执行过滤的方法
     */
    private DataSet executeFilterAndSort(DataSet dataSet, String filter, String[] orderbys,
            Map<String, String> colKeyMap, Map<String, JoinRefColumn> joinColumnMap) {
        // The steps must run in this order: beforeSelect creates the column-key aliases that the
        // join and the filter script refer to, and afterSelect must come last to drop them again.
        DataSet outSet = dataSet;
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "CacheDataFilter.beforeSelect")) {
            // 处理过滤字段alias
            outSet = beforeSelect(outSet, colKeyMap);
            if (span.isRealtime()) {
                span.addLocaleTag("dataSetFields", dataSetFields);
            }
        }

        // 处理关联列
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "CacheDataFilter.join")) {
            outSet = join(outSet, joinColumnMap);
        }

        // 进行过滤
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "CacheDataFilter.doFilter")) {
            // The filter sees the joined fields, so conditions on reference columns work against
            // the join output.
            outSet = doFilter(outSet, joinColumnMap, filter);
        }

        // 排序
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "CacheDataFilter.doOrder")) {
            // Sorting happens before afterSelect, so order-bys may use alias columns that are
            // removed afterwards.
            outSet = doOrder(outSet, orderbys);
        }

        // Reduces the result back to the field list captured in beforeSelect.
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "CacheDataFilter.afterSelect")) {
            // 移除多余的冗余字段
            outSet = afterSelect(outSet, colKeyMap, joinColumnMap);
        }
        return outSet;
    }

    /**
     * 执行join前查询DataSet动作，将源DataSet中join及过滤需要的字段重名名
     *
     * @param dataSet
     *            源提集合
     * @param colKeyMap
     *            col key -> cell key
     * @return 提取后的DataSet
     */
    protected DataSet beforeSelect(DataSet dataSet, Map<String, String> colKeyMap) {
        // 缓存join前的originFields, 做select的时候使用, 先保存所有字段排除掉
        dataSetFields = dataSet.getRowMeta().getFieldNames();
        // When there are no aliases, dataSetFields keeps the plain field names and the input is
        // passed through unchanged.
        if (colKeyMap != null && !colKeyMap.isEmpty()) {
            // buildSelect overwrites dataSetFields with the select list that restores the original
            // names.
            String[] selects = buildSelect(dataSet.getRowMeta(), colKeyMap);
            return dataSet.select(selects);
        } else {
            return dataSet;
        }
    }

    /**
     * 创建下一步所需的查询字段
     *
     * @param rowMeta
     *            DataSet metaData
     * @param colKeyMap
     *            查询字段映射, 别名 -> 字段
     * @return 供select所需的数据
     */
    protected String[] buildSelect(RowMeta rowMeta, Map<String, String> colKeyMap) {
        // select cellKey字段到下一步DataSet
        Map<String, List<String>> fieldKeyMap = new HashMap<>(colKeyMap.size());

        // The map is inverted to field key -> column keys, because several columns can point to
        // the same cell key.
        for (Map.Entry<String, String> entry : colKeyMap.entrySet()) {
            String colKey = entry.getKey();// 列key
            String fieldKey = entry.getValue();// 字段key
            List<String> list = fieldKeyMap.get(fieldKey);
            if (list == null) {
                list = new ArrayList<>(1);
                fieldKeyMap.put(fieldKey, list);
            }
            list.add(colKey);
        }

        // Rebuilt in step with the select list: one entry per source field, in source order.
        dataSetFields = new String[rowMeta.getFieldCount()];

        // 为下一步查询创建字段列表
        List<String> selects = new ArrayList<>(rowMeta.getFieldCount());

        // 原来的字段.
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            String select = rowMeta.getFieldName(i);// 字段
            dataSetFields[i] = rowMeta.getFieldName(i);
            // 字段及引用字段需要被提取，重命名，防冲突
            if (!colKeyMap.containsKey(select)) {
                selects.add(select);// 字段
            } else {
                // 字段如果与列名冲突，则需要换别名name
                String alias = select + DB.genLongId("");
                selects.add(select + " as " + alias);// 字段改名
                dataSetFields[i] = alias + " as " + select;
            }
            // The column-key aliases are added right after their source field, so a field can
            // appear several times under different names.
            List<String> list = fieldKeyMap.get(select);// 此字段对应的所有列key
            if (list != null) {
                for (String colKey : list) {
                    selects.add(select + " as " + colKey);
                }
            }
        }
        return selects.toArray(new String[0]);
    }

    /**
     * 构建select出来的fieldKey全名转为简写名称
     * 
     * @param joinRefColumnMap
     *            关联字段列表
     * @return map<fieldFullKey, alias>
     */
    protected Map<String, String> buildFieldKeyToAliasMap(Map<String, JoinRefColumn> joinRefColumnMap) {
        // If two join columns expose the same full field key, the later one's alias replaces the
        // earlier one.
        Map<String, String> alias = new HashMap<>(4);

        // 为关联字段创建别名，方便计算脚本使用
        for (Map.Entry<String, JoinRefColumn> entry : joinRefColumnMap.entrySet()) {
            JoinRefColumn refColumn = entry.getValue();
            for (JoinRefColumn.SelectField field : refColumn.getSelectFields().values()) {
                alias.put(field.getFullFieldKey(), field.getAlias());
            }
        }
        return alias;
    }

    /**
     * 执行select后续动作,移除多余字段
     * 
     * @param dataSet
     *            数据集
     * @param colKeyMap
     *            待查询列字段
     * @param joinColumnMap
     *            待join列字段
     * @return 提取后的集合
     */
    protected DataSet afterSelect(DataSet dataSet, Map<String, String> colKeyMap,
            Map<String, JoinRefColumn> joinColumnMap) {
        // Both maps must be non-null. Otherwise the select uses dataSetFields from this run's
        // beforeSelect, and its "alias as name" entries restore the renamed fields.
        if (colKeyMap.isEmpty() && joinColumnMap.isEmpty()) {
            return dataSet;// 没有关联、过滤列，直接返回源Dataset
        } else {
            // 移除多余字段
            return dataSet.select(dataSetFields);
        }
    }

    /**
     * 执行关联操作
     *
     * @param dataSet
     *            数据集
     * @param joinColumnMap
     *            关联字段列表
     * @return 关联后的DataSet
     */
    protected DataSet join(DataSet dataSet, Map<String, JoinRefColumn> joinColumnMap) {
        // Null or empty join map means the aliased set continues unchanged.
        if (joinColumnMap == null || joinColumnMap.size() == 0) {
            // 无需join，直接返回结果集
            return dataSet;
        }
        RowMeta rowMeta = dataSet.getRowMeta();
        // A mutable copy of the current field names, passed to every join column in turn.
        List<String> fieldKeys = new ArrayList<>(Arrays.asList(rowMeta.getFieldNames()));

        DataSet outSet = dataSet;

        // sourceData stays the pre-join set: each join gets a fresh copy of it while outSet builds
        // up join by join.
        DataSet sourceData = dataSet;
        for (Map.Entry<String, JoinRefColumn> joinItem : joinColumnMap.entrySet()) {
            JoinRefColumn joinColumn = joinItem.getValue();
            // try-with-resources closes each source copy once its join has been built.
            try (DataSet sourceCopy = sourceData.copy()) {
                outSet = joinColumn.join(sourceCopy, outSet, fieldKeys);
            }
        }
        return outSet;
    }

    /**
     * 过滤数据集
     *
     * @param dataSet
     *            数据集
     * @param joinColumnMap
     *            关联字段映射
     * @param filter
     *            过滤脚本
     * @return 过滤后的DataSet
     */
    protected DataSet doFilter(DataSet dataSet, Map<String, JoinRefColumn> joinColumnMap, String filter) {
        if (StringUtils.isNotBlank(filter)) {
            // 为关联字段创建别名，方便计算脚本使用
            Map<String, String> alias = buildFieldKeyToAliasMap(joinColumnMap);
            FormulaFilter formulaFilter = new FormulaFilter(filter, alias);
            // Must come after filterAndSort has set ignoreCaseKeys, otherwise the keys from an
            // earlier call, or null, would be used.
            formulaFilter.setIgnoreCaseKeys(ignoreCaseKeys);
            return dataSet.filter(formulaFilter);
        } else {
            return dataSet;
        }
    }

    /**
     * The order-by strings go straight to DataSet.orderBy; null or empty leaves the input as is.
     */
    protected DataSet doOrder(DataSet dataSet, String[] orderbys) {
        if (orderbys != null && orderbys.length > 0) {
            return dataSet.orderBy(orderbys);
        } else {
            return dataSet;
        }
    }

    /**
     * Serializable row predicate: filter, the alias map and ignoreCaseKeys are serialized, while
     * the parsed expression and the field indexes are transient and rebuilt lazily on first use.
     */
    static class FormulaFilter extends FilterFunction implements Serializable {
        private String filter;

        /**
         * join字段 翻译为简短别名
         */
        private Map<String, String> fullKeyToAlias;

        // 过滤表达式
        private transient BOSExpression expression;

        // 字段在dataSet位置索引缓存
        private transient Map<String, Integer> fieldIndexs = null;

        /**
         * 字符串列是否需要比较小写
         */
        private Set<String> ignoreCaseKeys = Collections.emptySet();

        public FormulaFilter(String filter, Map<String, String> fullKeyToAlias) {
            this.filter = filter;// 过滤表达式
            this.fullKeyToAlias = fullKeyToAlias;
        }

        @Override
        public boolean test(Row row) {
            // An expression that parses to no expression lets every row through.
            if (getExpression().getExpr() == null) {
                return true;
            }
            // 获取过滤参数所在行的值，
            Map<String, Object> ctx = getVarVals(row);
            // 计算公式结果
            return (boolean) FormulaEngine.execExcelFormula(getExpression().getExpr(), ctx);
        }

        /**
         * 从DataSet 行数据中获取过滤所用的变量数据 参数
         * 
         * @param row
         *            当前行数据
         * @return 变量名 -> 变量值
         */
        private Map<String, Object> getVarVals(Row row) {
            // 过滤变量参数名 所在dataSet位置.
            Map<String, Integer> indexs = getFieldIndexs();
            // One map per row, filled with the value of every variable the expression uses.
            Map<String, Object> varValues = new HashMap<>(indexs.size());
            for (Map.Entry<String, Integer> var : indexs.entrySet()) {
                Object value = row.get(var.getValue());
                // 忽略大小写 先转为小写
                if (value != null && value instanceof String && ignoreCaseKeys.contains(var.getKey())) {
                    value = ((String) value).toLowerCase();
                }
                varValues.put(var.getKey(), value);
            }

            return varValues;
        }

        /**
         * Parsed once per instance and also after deserialization, since the field is transient.
         */
        private BOSExpression getExpression() {
            if (expression == null) {
                expression = new BOSExpression(filter);
            }
            return expression;
        }

        /**
         * 获取所有过滤参数的dataSet索引
         * 
         * @return 变量名 -> 字段索引
         */
        private Map<String, Integer> getFieldIndexs() {
            BOSExpression expr = this.getExpression();
            // Indexes are resolved once, from the source RowMeta, and reused for every row after
            // that.
            if (this.fieldIndexs == null) {
                if (expr.getVars() == null || expr.getVars().isEmpty()) {
                    this.fieldIndexs = new HashMap<>(0);
                } else {
                    this.fieldIndexs = new HashMap<>(expr.getVars().size());
                    RowMeta rowMeta = getSourceRowMeta();
                    for (String var : expr.getVars()) {
                        // 查看别名. 简短名称如果没有,则dataset已经是正常名称
                        String key = var;
                        // fullKeyToAlias must be non-null. A variable with no alias is looked up
                        // under its own name, because it is already a plain DataSet field.
                        String alias = fullKeyToAlias.get(var);
                        if (alias != null) {
                            key = alias;
                        }
                        fieldIndexs.put(var, rowMeta.getFieldIndex(key));
                    }
                }
            }
            return this.fieldIndexs;
        }

        /**
         * 赋值字符串忽略大小写的列
         * 
         * @param ignoreCaseKeys
         *            忽略大小写的列
         */
        void setIgnoreCaseKeys(Set<String> ignoreCaseKeys) {
            // A null argument keeps the current set, which defaults to empty, so no value is
            // lowercased.
            if (ignoreCaseKeys != null) {
                this.ignoreCaseKeys = ignoreCaseKeys;
            }
        }

    }

    /**
     * 二次过滤结果，在原DataSet中通过id向上反查pid，直到pid为“0”，然后重新组合查询需要的数据
     * 
     * @param dataSet
     *            原始数据集，用于反查父节点
     * @param col2ndFilterDataSet
     *            经过二次过滤后的数据集
     * @return 二次过滤结果的父节点结果集
     */
    private DataSet findParentIds(DataSet dataSet, DataSet col2ndFilterDataSet) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "CacheDataFilter.findParentIds")) {
            // The map is built from a copy, so dataSet is still available for the final filter
            // below.
            DataSet copyDataSet = dataSet.copy();

            // rowid -> pid for every row in the unfiltered set; rows with duplicate rowids keep
            // the last pid.
            Map<Object, Object> idWithPidMap = new HashMap<>(1000);
            while (copyDataSet.hasNext()) {
                Row row = copyDataSet.next();
                idWithPidMap.put(row.get("rowid"), row.get("pid"));
            }

            // LinkedHashSet removes ancestors shared by several matches and keeps first-found
            // order.
            Set<Object> ids = new LinkedHashSet<>(1000);
            while (col2ndFilterDataSet.hasNext()) {
                Row row = col2ndFilterDataSet.next();

                findAllAncestors(row, idWithPidMap, ids);
            }

            Map<String, Object> params = new HashMap<>();
            params.put("idset", ids);
            // The id set is passed as a parameter; output rows come in dataSet's order, not in the
            // order of the ids.
            return dataSet.filter("rowid in idset", params);
        }
    }

    /**
     * 查找 该数据行所有祖父节点的id
     *
     * @param row
     *            数据集中的数据行
     * @param idWithPidMap
     *            id - pid 映射
     * @param result
     *            id 结果集
     */
    private void findAllAncestors(Row row, Map<Object, Object> idWithPidMap, Set<Object> result) {
        // Walks up the pid chain. With 3->2, 2->1 and 1->"0", starting at 3 adds 3, 2, 1 and then
        // the "0" pid itself before returning.
        Object rowid = row.get("rowid");
        while (rowid != null) {
            // A rowid missing from the map gives pid null; the rowid is still added, and the loop
            // ends because rowid becomes null.
            Object pid = idWithPidMap.get(rowid);
            result.add(rowid);
            // Compared through String.valueOf, so both a numeric 0 and the string "0" end the
            // walk.
            if (StringUtils.equals(String.valueOf(pid), "0")) {
                result.add(pid);
                return;
            }
            rowid = pid;
        }
    }
}
