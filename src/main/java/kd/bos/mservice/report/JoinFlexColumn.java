/*
 * Adds one extra column to a report data set: the value of a single auxiliary property of an
 * accounting dimension, read straight from that dimension's flex data table. `join` collects the
 * distinct ids from the source, queries the matching `fid`/`fvalue` rows and left-joins them onto
 * the report rows. It then applies the header filters gathered through `addFilterItemInfo`, first
 * turning each one into a formula script and joining the scripts with "and". The database route
 * and the tenant's ignore-case setting are both looked up lazily and cached on the instance.
 */
package kd.bos.mservice.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.flex.FlexType;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.session.SystemPropertyUtils;

/**
 * 基础资料核算维度 附加属性列查询实现
 *
 */
class JoinFlexColumn extends JoinRefColumn implements IJoinFlexColumn {
    /**
     * The four placeholders take, in order, the id alias, the value alias, the flex data table
     * name and the table suffix from `getTableSuffix`.
     */
    private static final String SQL_FLEXDATA = "select fid as %s, fvalue as %s from %s_%s ";
    protected FlexType flexType;
    protected FlexProperty flexProperty; // 核算维度信息
    private DBRoute flexDataDbRoute;
    /**
     * Filled by `addFilterItemInfo` and read by `buildFilterScript` during `join`; each tuple
     * becomes one condition, and all conditions must hold.
     */
    private List<Tuple<FilterItemInfo, List<FilterValue>>> filterItemInfos = new ArrayList<>(1);
    /**
     * Stays null until the first `isIgnoreCase` call and then holds the tenant setting for the
     * rest of this instance's life.
     */
    private Boolean ignoreCase;

    /**
     * 基础资料附加属性 查询列
     *
     * 查询列key由 joinField加上附加属性的fieldName组成
     * 如：org_io
     *
     * @param flexColKey 列key
     * @param flexType 核算维度
     * @param flexProperty 核算维度信息
     * @param filterParse 表头过滤处理类
     * */
    public JoinFlexColumn(String flexColKey, FlexType flexType, FlexProperty flexProperty, ColHeaderFilterParse filterParse) {
        // No select keys are passed up, so the base class starts with an empty select map and this
        // column's only select field is the one added below.
        super(flexProperty.getValueSource(), flexColKey, new String[0], filterParse);
        this.flexType = flexType;
        this.flexProperty = flexProperty;

        // With joinField "org" and flex field "io" the alias is "org_io"; keying the map by it
        // with field key "fvalue" makes `getFieldAlias` return exactly this one column name.
        String alias = getFlexFieldAlias();
        // 核算维度数据表取数实体 直接返回 字符值,如:org_xxx
        getSelectFields().put(alias, new SelectField("fvalue", alias, alias));
    }

    /**
     * 添加指定的表头过滤信息
     *
     * @param filterItemInfo 过滤信息
     * @param values 过滤值
     * */
    @Override
    public void addFilterItemInfo(FilterItemInfo filterItemInfo, List<FilterValue> values) {
        // Tuples are stored as given; `buildFilterScript` later reads only the first value of each
        // list.
        filterItemInfos.add(new Tuple<>(filterItemInfo, values));
    }

    /**
     * 清除附加属性列存储的所有过滤信息
     * */
    @Override
    public void clearFilterItemInfos() {
        filterItemInfos.clear();
    }

    /**
     * Returns the live list, so callers that change it change the filters the next `join` applies.
     */
    public List<Tuple<FilterItemInfo, List<FilterValue>>> getFilterItemInfos() {
        return filterItemInfos;
    }

    /**
     * 核算维度附加属性列 关联数据获取
     *
     * @param sourceCopy 静态缓存数据字段集表
     * @param leftJoin 关联字段类型
     * @param fieldKeys 返回 字段集合；需要将获取的额外字段追加到fieldKeys中
     * */
    @Override
    public DataSet join(DataSet sourceCopy, DataSet leftJoin, List<String> fieldKeys) {
        try(EntityTraceSpan span = EntityTracer.create(
            "ReportService", "JoinFlexColumn.join", EntityTraceHint.getHintDisLinkAPM())) {
            // 从数据库中获取附加属性数据 fid/flexfield/fvalue
            DataSet flexData = joinFlexData(sourceCopy);
            String idAlias = getJoinField() + "_id";
            // A left join keeps every report row; rows whose id has no flex value for this
            // property get null in the new column.
            JoinDataSet join = leftJoin.leftJoin(flexData).on(getJoinField(), idAlias);
            // 再次查询额外的字段 fia_sss/fia_aaa ->fia_sss/fia_aaa/fia_xxx
            String[] selFields = getFieldAlias();
            // The left-side key array is copied before the loop below appends the new aliases, so
            // the left side never selects the new columns.
            join.select(fieldKeys.toArray(new String[0]), selFields);
            // fia_sss/fia_aaa/fia_xxx 追加到 fieldKeys
            for (String selField : selFields) {
                fieldKeys.add(selField);
            }
            // Filtering runs only after the join finishes, because the filter script refers to the
            // joined alias column.
            DataSet finish = join.finish();

            String filterScript = buildFilterScript();
            span.addLocaleTag("filter", filterScript);
            if (StringUtils.isBlank(filterScript)) {
                // 过滤为空，不需要过滤
                return finish;
            }
            CacheDataFilter.FormulaFilter formulaFilter = new CacheDataFilter.FormulaFilter(filterScript, new HashMap<>(0));
            // This pairs with the lowercasing in `buildFilterScript`: the filter value is already
            // lowercase, so the matching columns must also be compared without case.
            if (isIgnoreCase()) {
                // 忽略大小写过滤
                Set<String> ignoreCaseKeys = new HashSet<>(Arrays.asList(selFields));
                formulaFilter.setIgnoreCaseKeys(ignoreCaseKeys);
            }
            return finish.filter(formulaFilter);
        }
    }

    /**
     * 基础资料附加属性表数据查询，并与传入的表关联
     *
     * select fid as fia_id , fvalue as fia_xxx from t_bd_user_bd
     * <p/>
     * 返回的字段格式为 joinField_id/joinField_flexField ===> fia_id/fia_xxx
     *
     * @param sourceCopy 源字段数据集
     * @return 核算维度数据表中匹配的数据 [fid,fvalue]的数据集
     * */
    protected DataSet joinFlexData(DataSet sourceCopy) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // 返回Key改成 joinId/joinField_flexField
        sqlBuilder.append(String.format(SQL_FLEXDATA, getFlexIdAlias(), getFlexFieldAlias(),
            flexType.getFlexDataTable(), getTableSuffix()));
        sqlBuilder.append(" where ");
        // 当前核算维度指定的附加属性值
        sqlBuilder.append("fflexfield = ? and ", flexProperty.getFlexField());

        // 源字段ID的集合
        List<Object> ids = new ArrayList<>(10);
        // `distinct` makes each source id appear only once in the IN list.
        try (DataSet idSet = sourceCopy.select(getJoinField()).distinct()) {
            while (idSet.hasNext()) {
                Row row = idSet.next();
                ids.add(row.get(0));
            }
        }

        if (ids.isEmpty()) {
            // `fid != fid` is false for every row, so an empty id set still gives a data set with
            // the expected columns but no rows, and no empty IN list is built.
            sqlBuilder.append(" fid != fid ");
        } else {
            sqlBuilder.appendIn("fid", ids);
        }

        return DB.queryDataSet(getClass().getName(), getDbRoute(), sqlBuilder);
    }

    /**
     * 构建当前附加属性各查询列的过滤脚本
     *
     * @return 过滤脚本
     * */
    protected String buildFilterScript() {
        // A null result tells `join` to return the joined set without filtering.
        if (getFilterItemInfos() == null || getFilterItemInfos().isEmpty()) {
            return null;
        }

        // 过滤脚本
        List<String> filters = new ArrayList<>(getFilterItemInfos().size());
        for (Tuple<FilterItemInfo, List<FilterValue>> filterItemInfo : getFilterItemInfos()) {
            // Every tuple targets the same alias, so two filters on this column, for example
            // `org_io like '%a%'` and `org_io != 'b'`, are combined as "... and ...".
            String alias = getFlexFieldAlias();
            String filterScript = buildFilterScript(filterItemInfo, alias);
            if (StringUtils.isNotBlank(filterScript)) {
                filters.add(filterScript);
            }
        }
        if (filters.isEmpty()) {
            return null;
        }
        // 过滤之间为与的关系
        return StringUtils.join(filters.toArray(new String[0]), " and ");
    }

    protected String buildFilterScript(Tuple<FilterItemInfo, List<FilterValue>> filterTuple, String alias) {
        FilterItemInfo filterItemInfo = filterTuple.item1;
        List<FilterValue> values = filterTuple.item2;
        // 过滤值
        Object value = values.isEmpty() ? null : values.get(0).getValue();
        if (isIgnoreCase() && value != null) {
            value = value.toString().toLowerCase();
        }
        // Single quotes are doubled so the value stays inside the quoted literal, for example
        // O'Neil becomes 'O''Neil'.
        String text = escapeText(value);

        // 比较类型
        String compareType = filterItemInfo.getCompareType();
        // 当前附加属性列的 过滤表达式
        String script = "";
        if (StringUtils.equals(CompareTypeEnum.EQUAL.getId(), compareType)) {	// 等于
            script = String.format("%s %s '%s'", alias, "=", text);
        } else if (StringUtils.equals(CompareTypeEnum.NOTEQUAL.getId(), compareType)) {	// 不等于
            script = String.format("%s %s '%s'", alias, "!=", text);
        } else if (StringUtils.equals(CompareTypeEnum.LIKE.getId(), compareType)) {	// 包含
            // The text is wrapped in % on both sides, so "ab" gives `org_io like '%ab%'`.
            script = alias + " like '%" + text + "%'";
        } else if (StringUtils.equals(CompareTypeEnum.NOTLIKE.getId(), compareType)) { // 不包含
            script = alias + " not like '%" + text + "%'";
        } else if (StringUtils.equals(CompareTypeEnum.LEFTLIKE.getId(), compareType)) {	// 以什么开头
            script = alias + " like '" + text + "%'";
        } else if (StringUtils.equals(CompareTypeEnum.RIGHTLIKE.getId(), compareType)) {	// 以什么结尾
            script = alias + " like '%" + text + "'";
        } else if(StringUtils.equals(CompareTypeEnum.ISNULL.getId(), compareType)) { // 为空
            // `EMPTY_TO_TEXT` and `trim` make null, empty and whitespace-only values all count as
            // empty.
            script = String.format(" trim(EMPTY_TO_TEXT(%s, '')) = '' ", alias);
        } else if(StringUtils.equals(CompareTypeEnum.ISNOTNULL.getId(), compareType)) { // 不为空
            script = String.format(" trim(EMPTY_TO_TEXT(%s, '')) != '' ", alias);
        }
        // A compare type not listed above returns "", and the caller drops it because it is blank.
        return script;
    }

    private static String escapeText(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    private DBRoute getDbRoute() {
        // The route comes from the dimension form's entity metadata and is resolved only on the
        // first call.
        if (flexDataDbRoute == null) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(flexType.getFormNumber());
            flexDataDbRoute = new DBRoute(entityType.getDBRouteKey());
        }
        return flexDataDbRoute;
    }

    /**
     * 核算维度附加值所在数据表后缀
     * */
    protected String getTableSuffix() {
        // Value type "1" or "2" reads from `<flexDataTable>_bd`; any other value type, null
        // included, reads from `<flexDataTable>_txt`.
        if (StringUtils.equals(flexProperty.getValueType(),"1") || StringUtils.equals(flexProperty.getValueType(),"2")){
            return "bd";
        } else {
            return "txt";
        }
    }

    /**
     * 核算维度附加属性关联值ID别名
     * */
    protected String getFlexIdAlias() {
        return getJoinField() + "_id";
    }

    /**
     * 核算维度附加属性名别名
     * joinField_flexField
     * */
    protected final String getFlexFieldAlias() {
        return getJoinField() + "_" + flexProperty.getFlexField();
    }

    private boolean isIgnoreCase() {
        if (ignoreCase == null) {
            // The tenant property is read once per instance, so a change to it takes effect only
            // for columns created afterwards.
            ignoreCase = SystemPropertyUtils.getBooleanExt(RequestContext.get().getTenantId(), "orm.opt.ignorecase");
        }
        return ignoreCase;
    }

}
