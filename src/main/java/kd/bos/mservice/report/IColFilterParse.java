/*
 * Defines the contract for per-column header filter parsers and the factory that chooses one.
 * create first looks the key up directly, then as a flex item key. It returns an EmptyFilterParse
 * whenever the column is missing, is absent from the data source, or has no resolvable property.
 * Otherwise it picks a parser by property kind and by whether display properties were found.
 * Callers then use preOrder for sorting and addSimpleFilterRow for filtering, passing in the
 * shared colKeyMap and joinColumnMap.
 */
package kd.bos.mservice.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;

/**
 * 列头过滤解析
 */
interface IColFilterParse {

    /**
     * Checks run in order: column lookup, flex fallback, data source presence, property
     * resolution. A failure at any step yields a parser that adds nothing.
     */
    static IColFilterParse create(String colKey, ColHeaderFilterParse filterParse) {
        ReportColumn column = filterParse.getColumnMap().get(colKey);
        if (column == null) {
            // 尝试创建自定义核算项过滤规则
            column = FlexItemFilterParse.getFlexColumn(filterParse, colKey);
        }
        if (column == null) {
            return new EmptyFilterParse();
        }
        if (!filterParse.existInDataSource(column)) {
            // 列不存在于数据源时返回空过滤
            return new EmptyFilterParse();
        }
        // 显示属性（基础资料的名称、名称+编号等），在含显示属性查询时作为显示
        List<String> displayProps = new ArrayList<>(0);
        // getProp fills displayProps as an out-parameter, so the list must exist before the call.
        IDataEntityProperty prop = filterParse.getProp(filterParse.getMainType(), column, displayProps);
        if (prop == null) {
            return new EmptyFilterParse();
        }
        // FlexProp is tested first, so flex columns never take the display-property path. They
        // receive the full colKey, including the item part, rather than the base column key.
        if (prop instanceof FlexProp) {
            return new FlexItemFilterParse(colKey, column, prop, filterParse);
        } else if (displayProps != null && !displayProps.isEmpty()) {
            if (prop instanceof ItemClassProp) {
                return new ItemColFilterParse(column, prop, displayProps, filterParse);
            } else {
                return new BasedataColFilterParse(column, prop, displayProps, filterParse);
            }
        } else {
            return new ColFilterParse(column, prop, filterParse);
        }
    }

    /**
     * 预处理排序所需的列
     *
     * @return 字段别名，无则返回null
     */
    String preOrder(Map<String, String> colKeyMap, Map<String, JoinRefColumn> joinColumnMap);

    /**
     * 添加简单的过滤条件
     *
     * @param filterCondition 过滤条件
     * @param item            {@link FilterItemInfo}
     * @param value           过滤参数
     */
    void addSimpleFilterRow(FilterCondition filterCondition, FilterItemInfo item, List<FilterValue> value, Map<String, String> colKeyMap, Map<String, JoinRefColumn> joinColumnMap);

    /**
     * 将大写的值转换为小写
     *
     * @param values 大写的值
     * @return List<FilterValue>
     */
    default List<FilterValue> changeValueToLowerCase(List<FilterValue> values) {
        // By default values pass through unchanged. ItemColFilterParse overrides this to register
        // case-insensitive keys.
        return values;
    }
}
