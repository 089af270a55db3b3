/*
 * Handles column-header filtering and sorting for a report column whose key points at one item
 * inside a flex property. The key is split on "___" into the base column key, the item number and,
 * for expanded basedata columns, a display property. Both preOrder and addSimpleFilterRow register
 * the column's field name, then resolve the flex item from flex metadata, loading it lazily and
 * caching it. They then fetch or create one shared join column in joinColumnMap, keyed by
 * "propName.flexField", whose kind depends on the item's value type. Filters go to that join
 * column, and sorting returns its first field alias.
 */
package kd.bos.mservice.report;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.flex.FlexType;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.FlexReportColumn;
import kd.bos.entity.report.ReportColumn;

/**
 * 自定义核算项列过滤
 */
class FlexItemFilterParse extends ColFilterParse {

    /**
     * Separator between the base column key, the flex item number and an optional display
     * property.
     */
    private static final String FLEX_ITEM_SPLIT = "___";
    private int flexTypeId;
    private String itemNumber;
    private FlexType flexType;
    private FlexProperty flexProperty;
    private String expandDisplayProp;

    public FlexItemFilterParse(String flexItemColKey, ReportColumn column, IDataEntityProperty prop, ColHeaderFilterParse filterParse) {
        super(column, prop, filterParse);
        // Safe cast, because IColFilterParse.create builds this class only when the resolved
        // property is a FlexProp.
        this.flexTypeId = ((FlexProp) prop).getFlexTypeId();
        String[] keys = flexItemColKey.split(FLEX_ITEM_SPLIT);
        // For example, "flexcol___A01" splits into ["flexcol", "A01"], so itemNumber is "A01". A
        // plain flex column key has no item, so no item matches and its filter rows are dropped.
        this.itemNumber = keys.length > 1 ? keys[1] : null;
        if (column instanceof FlexReportColumn && ((FlexReportColumn) column).isExpandBaseProp()) {
            // The last segment names the display property to filter on. For example,
            // "flexcol___A01___name" gives "name".
            this.expandDisplayProp = keys[keys.length - 1];
        }
    }

    /**
     * Maps a flex item key to the column of its part before the first separator. For example,
     * "flexcol___A01" looks up "flexcol". It returns null when there is no separator or the base
     * key has no column.
     */
    public static ReportColumn getFlexColumn(ColHeaderFilterParse filterParse, String colKey) {
        if (StringUtils.indexOf(colKey, FLEX_ITEM_SPLIT) >= 0) {
            String[] keys = colKey.split(FLEX_ITEM_SPLIT);
            if (keys.length > 0) {
                return filterParse.getColumnMap().get(keys[0]);
            }
        }
        return null;
    }

    @Override
    public String preOrder(Map<String, String> colKeyMap, Map<String, JoinRefColumn> joinColumnMap) {
        filterParse.addColKeyToFieldName(column, colKeyMap);

        // Sorting needs a field alias, so only JoinRefColumn results give one. An unknown item or
        // an unsupported value type yields null.
        IJoinFlexColumn joinFlexColumn = addJoinFlexColumn(joinColumnMap);
        if (joinFlexColumn instanceof JoinRefColumn) {
            String[] alias = ((JoinRefColumn) joinFlexColumn).getFieldAlias();
            if (alias.length > 0) {
                return alias[0];
            }
        }
        return null;
    }

    @Override
    public void addSimpleFilterRow(FilterCondition filterCondition, FilterItemInfo item, List<FilterValue> value, Map<String, String> colKeyMap, Map<String, JoinRefColumn> joinColumnMap) {
        filterParse.addColKeyToFieldName(column, colKeyMap);
        IJoinFlexColumn joinFlexColumn = addJoinFlexColumn(joinColumnMap);
        // A null join column means the flex item or its value type could not be resolved, and the
        // filter row is then dropped without error.
        if (joinFlexColumn != null) {
            joinFlexColumn.addFilterItemInfo(item, value);
            // 基础资料的扩展属性
            if (StringUtils.isNotBlank(expandDisplayProp) && joinFlexColumn instanceof JoinFlexBasedataColumn) {
                ((JoinFlexBasedataColumn) joinFlexColumn).addFilterDisplayProp(item.getPropName(), expandDisplayProp);
            }
        }
    }

    /**
     * Loaded once per instance and reused by every join column this parser creates.
     */
    private FlexType getFlexType() {
        if (this.flexType == null) {
            this.flexType = FlexEntityMetaUtils.getFlexType(flexTypeId);
        }
        return this.flexType;
    }

    /**
     * Linear scan of the type's flex items for a matching number. If none matches, the field stays
     * null and later calls scan again.
     */
    private FlexProperty getFlexProperty() {
        if (this.flexProperty == null) {
            List<FlexProperty> flexProperties = FlexEntityMetaUtils.getFlexProperties(flexTypeId);
            for (FlexProperty item : flexProperties) {
                if (StringUtils.equals(item.getNumber(), itemNumber)) {
                    this.flexProperty = item;
                    break;
                }
            }
        }
        return this.flexProperty;
    }

    /**
     * Value type "1" gives a basedata join, "2" an assistant-data join, and "3" a text or decimal
     * join picked by the "type" entry of the item's JSON data type. Anything else returns null.
     */
    private IJoinFlexColumn addJoinFlexColumn(Map<String, JoinRefColumn> joinColumnMap) {
        FlexProperty flexProperty = getFlexProperty();
        if (flexProperty == null) {
            return null;
        }
        IJoinFlexColumn joinFlexColumn = null;
        // Shared key, so several items on the same flex field reuse one join column and add to its
        // filters. For example, prop "flexcol" with flex field "f0001" gives "flexcol.f0001".
        String flexFieldKey = prop.getName() + "." + flexProperty.getFlexField();
        if (StringUtils.equals(flexProperty.getValueType(), "1")) {
            // 基础资料
            joinFlexColumn = addJoinBasedata(flexFieldKey, flexProperty, joinColumnMap);
        } else if (StringUtils.equals(flexProperty.getValueType(), "2")) {
            // 辅助资料
            joinFlexColumn = addJoinAssistant(flexFieldKey, flexProperty, joinColumnMap);
        } else if (StringUtils.equals(flexProperty.getValueType(), "3")
                && StringUtils.isNotBlank(flexProperty.getDataType())) {
            // 文本、数值
            Map<String, Object> dataTypeMap = SerializationUtils.fromJsonString(flexProperty.getDataType(), HashMap.class);
            // Only "varchar" and "decimal" are handled, and other types leave the result null.
            String type = (String) dataTypeMap.get("type");
            if (StringUtils.equals("varchar", type)) {
                // 文本
                joinFlexColumn = addJoinText(flexFieldKey, flexProperty, joinColumnMap);
            } else if (StringUtils.equals("decimal", type)) {
                // 数值
                joinFlexColumn = addJoinNumber(flexFieldKey, flexProperty, joinColumnMap);
            }
        }
        return joinFlexColumn;
    }

    /**
     * Get-or-create. The cast relies on each key being filled only by the method matching that
     * item's value type.
     */
    private JoinFlexBasedataColumn addJoinBasedata(String refMapKey, FlexProperty flexProperty, Map<String, JoinRefColumn> joinRefColumnMap) {
        // 基础资料
        JoinFlexBasedataColumn joinRefColumn = (JoinFlexBasedataColumn) joinRefColumnMap.get(refMapKey);
        if (joinRefColumn == null) {
            joinRefColumn = new JoinFlexBasedataColumn(prop.getName(), getFlexType(), flexProperty, filterParse);
            joinRefColumnMap.put(refMapKey, joinRefColumn);
        }
        return joinRefColumn;
    }

    /**
     * Same get-or-create pattern, creating an assistant-data join column.
     */
    private JoinFlexAssistantColumn addJoinAssistant(String refMapKey, FlexProperty flexProperty, Map<String, JoinRefColumn> joinRefColumnMap) {
        // 辅助资料
        JoinFlexAssistantColumn joinRefColumn = (JoinFlexAssistantColumn) joinRefColumnMap.get(refMapKey);
        if (joinRefColumn == null) {
            joinRefColumn = new JoinFlexAssistantColumn(prop.getName(), getFlexType(), flexProperty, filterParse);
            joinRefColumnMap.put(refMapKey, joinRefColumn);
        }
        return joinRefColumn;
    }

    /**
     * Same get-or-create pattern for text items, using the plain flex join column.
     */
    private JoinFlexColumn addJoinText(String refMapKey, FlexProperty flexProperty, Map<String, JoinRefColumn> joinRefColumnMap) {
        // 文本
        JoinFlexColumn joinRefColumn = (JoinFlexColumn) joinRefColumnMap.get(refMapKey);
        if (joinRefColumn == null) {
            joinRefColumn = new JoinFlexColumn(prop.getName(), getFlexType(), flexProperty, filterParse);
            joinRefColumnMap.put(refMapKey, joinRefColumn);
        }
        return joinRefColumn;
    }

    /**
     * Same get-or-create pattern for decimal items.
     */
    private JoinFlexDecimalColumn addJoinNumber(String refMapKey, FlexProperty flexProperty, Map<String, JoinRefColumn> joinRefColumnMap) {
        // 数值
        JoinFlexDecimalColumn joinRefColumn = (JoinFlexDecimalColumn) joinRefColumnMap.get(refMapKey);
        if (joinRefColumn == null) {
            joinRefColumn = new JoinFlexDecimalColumn(prop.getName(), getFlexType(), flexProperty, filterParse);
            joinRefColumnMap.put(refMapKey, joinRefColumn);
        }
        return joinRefColumn;
    }
}
